package com.belvaria.irisalgo.util;

/**
 * The images kept for one eye by a capture or an enrolment; enrCount of irisInfo are filled.
 */
public class EnrFeatrueStruct {
    /**
     * Slots start null; only the first enrCount of them, at most 13, hold images.
     */
    public IrisInfo[] irisInfo = new IrisInfo[13];
    public int enrCount;
}
