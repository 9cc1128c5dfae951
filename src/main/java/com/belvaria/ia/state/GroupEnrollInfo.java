/*
 * Plain mutable holder of fixed-size byte buffers, three counters starting at zero, and thirty
 * image slots that stay null until filled.
 */
package com.belvaria.ia.state;

import drarovex.algo.algorithm.IrisImageInfo;

public class GroupEnrollInfo {
    
    public byte[] groupMtSum  = new byte[10]; 
    public byte[] groupMtInfo = new byte[10*10];
    public byte[] groupEnrTp = new byte[15360];
    public int currentIndex = 0; 
    public int total = 0;
    public int count = 0;
    
    public IrisImageInfo[] eyeImages = new IrisImageInfo[10*3];


}
