/*
 * Holds one mutable set of per-frame algorithm results; every caller of getInstance reads and
 * overwrites the same public fields, so a reader sees whatever the latest writer left.
 */
package com.belvaria.irisalgo.bean;

/**
 * The algorithm's results for the latest frame, shared by the detector and the tasks.
 */
public class IKALGImageInfo {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final IKALGImageInfo instance = new IKALGImageInfo();

    public int leftEyeRow, leftEyeCol, leftIrisRadius;
    public int rightEyeRow, rightEyeCol, rightIrisRadius;
    public int captureDist, distEstimation;
    public int imageH, imageW;
    public int newImFlag, rotation1, rotation2, rotation3;
    public int blink, final_uiue_status, detectType, displayFrameNum;
    public int detectResult, selectResult, getROIResult;
    public int leftQEResult, rightQEResult, leftEnrollResult, rightEnrollResult;
    public int leftGroupCount, rightGroupCount, leftGroupEnrMode, rightGroupEnrMode;

    public static IKALGImageInfo getInstance() {
        return instance;
    }
}
