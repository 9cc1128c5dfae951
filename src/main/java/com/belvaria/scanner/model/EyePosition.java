package com.belvaria.scanner.model;

import com.belvaria.ia.eye.EyeRegion;

/**
 * Eye location in preview coordinates; valid false marks no eye detected.
 */
public class EyePosition {
    public boolean valid;
    /**
     * Left or right eye
     */
    public int lrFlag;
    /**
     * x coordinate of iris center
     */
    public int irisX;
    /**
     * y coordinate of iris center
     */
    public int irisY;
    /**
     * x coordinate of iris image rect lefttop
     */
    public int imgX;
    /**
     * y coordinate of iris image rect lefttop
     */
    public int imgY;
    /**
     * X coordinate of detected eye region.
     */
    public int dnIDCol = 0;
    /**
     * Y coordinate of detected eye region.
     */
    public int dnIDRow = 0;

    public EyePosition(boolean valid, int lrFlag, int irisX, int irisY, int imgX, int imgY) {
        this.valid = valid;
        this.lrFlag = lrFlag;
        this.irisX = irisX;
        this.irisY = irisY;
        this.imgX = imgX;
        this.imgY = imgY;
    }

    /**
     * res_w and res_h are not used.
     */
    public EyePosition(EyeRegion eyeRegion, int res_w, int res_h) {
        // A null region counts as invalid, so callers may pass missing regions.
        valid = (eyeRegion == null ? false : eyeRegion.isValid());
        if (!valid) {
            imgY = imgX = irisX = irisY = 0;
            // -1 marks that there is no eye.
            lrFlag = -1;
        } else {
            lrFlag = eyeRegion.imageFlag;
            irisX = eyeRegion.irisCol;
            // Image rect origin is the iris centre offset by 320 and 240, e.g. iris at (400, 300)
            // gives (80, 60); it may be negative.
            imgX = irisX - 320;
            irisY = eyeRegion.irisRow;
            imgY = irisY - 240;
        }
    }

    public EyePosition() {
        // Builds an invalid position with lrFlag -1.
        this(null, 0, 0);
    }
}
