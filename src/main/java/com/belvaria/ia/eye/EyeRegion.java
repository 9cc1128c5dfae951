/*
 * Mutable record of one eye's detected region and iris circle, built by ImageDetectThread from
 * detection results. The no-argument form gives an empty region.
 */
package com.belvaria.ia.eye;

public class EyeRegion {
    
    public EyeRegion() {
        imageFlag = -1;
    }

    public EyeRegion(int bgRow, int bgCol, int ROIH, 
            int ROIW, int flag, int eyeCenterRow, int eyeCenterCol, int eyeR) {
        
        this.bgRow = bgRow;
        this.bgCol = bgCol;
        this.roiHeight = ROIH;
        this.roiWidth = ROIW;
        this.imageFlag = flag;
        this.irisRow = eyeCenterRow;
        this.irisCol = eyeCenterCol;
        this.irisRadius = eyeR;
    }

    public int bgRow;
    public int bgCol;
    public int roiHeight;
    public int roiWidth;
    // -1 marks an empty region
    public int imageFlag ; 
    public int irisRow;
    public int irisCol ;
    public int irisRadius;

    
    /**
     * Only a flag of -1 means empty; any other value, including 0, counts as valid.
     */
    public boolean isValid() {
        return !(imageFlag == -1);
    }
}
