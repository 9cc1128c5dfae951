package com.belvaria.irisalgo.util;

/**
 * One captured iris image as reported to the application: where the iris lies, its quality and
 * its enrolment (512 bytes) and recognition (1024 bytes) templates.
 */
public class IrisInfo {
    public int ImgHeight;
    public int ImgWidth;
    public int ImgType;
    public int IrisRow;
    public int IrisCol;
    public int IrisRadius;
    public int FocusScore;
    public int PercentVisible;
    public int saturation;
    public int InterlaceValue;
    public int QualityScore;
    public int jpegImSize;
    public int isoIrisDataActualLen;
    public int isoHeight;
    public int isoWidth;
    /**
     * These buffers are allocated for every instance, whether SAVE_IMAGEDATA is on or not: 640 ×
     * 480 = 307200 bytes each for imgData and localImg.
     */
    public byte[] irisEnrTemplate = new byte[512];
    public byte[] irisRecTemplate = new byte[1024];
    /** Whole image and localised crop, filled only when Config.SAVE_IMAGEDATA is on. */
    public byte[] imgData = new byte[640 * 480];
    public byte[] localImg = new byte[640 * 480];
    /**
     * Starts null, unlike the other buffers.
     */
    public byte[] isoIrisData;
}
