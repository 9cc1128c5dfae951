/*
 * Holder of thirteen image slots, null until set, and two counters.
 */
package com.belvaria.ia.state;

import drarovex.algo.algorithm.IrisImageInfo;

public class SelectInfo {
    public IrisImageInfo[] images = new IrisImageInfo[13];
    public int total = 0;
    public int count = 0;
}
