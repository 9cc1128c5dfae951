/*
 * Holds one shared set of capture parameters. Callers fill it by chaining setters on
 * getInstance(), and IrisEngineImpl.doCaptureTask reads it: it pushes iris mode, work mode and
 * four of the public thresholds to the eye detector, keeps the reserve bits, and passes the whole
 * object to the capture task. Values persist between tasks until they are overwritten, and all of
 * them start at 0 or false.
 */
package com.belvaria.scanner.settings;

public class CaptureConfig {
    private int workMode;
    private int irisMode;
    private int faceHandle;
    private int irisNeedCount;
    private int faceNeedCount;
    private int overTime;
    private int reserve;
    private boolean forceCapture;

    /**
     * The public threshold fields have no setters and are set directly on the instance.
     * doCaptureTask maps the two iris diameter bounds, percentVisible and focusScore onto the
     * detector's minimum and maximum diameter, minimum openness and minimum focus.
     */
    public int useInputThresholdSettings = 0;
    public int thresholdForbidGlass = 0;
    public int thresholdCaptureDistanceLower = 0;
    public int thresholdCaptureDistanceUpper = 0;
    public int thresholdBrightnessLower = 0;
    public int thresholdBrightnessUpper = 0;
    public int thresholdIrisDiameterLower = 0;
    public int thresholdIrisDiameterUpper = 0;
    public int thresholdPercentVisible = 0;
    public int thresholdFocusScore = 0;
    public int thresholdMotionBlur = 0;

    /**
     * The nested holder creates the instance once, on first use, through class initialization.
     */
    private static final class CaptureConfigHolder {
        private static final CaptureConfig instance = new CaptureConfig();
    }

    private CaptureConfig() {}

    public static final CaptureConfig getInstance() {
        return CaptureConfigHolder.instance;
    }

    /**
     * Each setter writes the single held instance and returns it for chaining.
     */
    public CaptureConfig setWorkMode(int workMode) {
        CaptureConfigHolder.instance.workMode = workMode;
        return CaptureConfigHolder.instance;
    }

    public CaptureConfig setIrisMode(int irisMode) {
        CaptureConfigHolder.instance.irisMode = irisMode;
        return CaptureConfigHolder.instance;
    }

    public CaptureConfig setFaceHandle(int faceHandle) {
        CaptureConfigHolder.instance.faceHandle = faceHandle;
        return CaptureConfigHolder.instance;
    }

    public CaptureConfig setIrisNeedCount(int irisNeedCount) {
        CaptureConfigHolder.instance.irisNeedCount = irisNeedCount;
        return CaptureConfigHolder.instance;
    }

    public CaptureConfig setFaceNeedCount(int faceNeedCount) {
        CaptureConfigHolder.instance.faceNeedCount = faceNeedCount;
        return CaptureConfigHolder.instance;
    }

    public CaptureConfig setOverTime(int overTime) {
        CaptureConfigHolder.instance.overTime = overTime;
        return CaptureConfigHolder.instance;
    }

    /**
     * Bit 0 keeps the preview running and bit 1 keeps the flash LED on when stopAlgo ends the
     * task; e.g. 2 keeps only the LED.
     */
    public CaptureConfig setReserve(int reserve) {
        CaptureConfigHolder.instance.reserve = reserve;
        return CaptureConfigHolder.instance;
    }

    public CaptureConfig setForceCapture(boolean forceCapture) {
        CaptureConfigHolder.instance.forceCapture = forceCapture;
        return CaptureConfigHolder.instance;
    }



    public int getWorkMode() {
        return workMode;
    }

    public int getIrisMode() {
        return irisMode;
    }

    public int getFaceHandle() {
        return faceHandle;
    }

    public int getIrisNeedCount() {
        return irisNeedCount;
    }

    public int getFaceNeedCount() {
        return faceNeedCount;
    }

    public int getOverTime() {
        return overTime;
    }

    public int getReserve() {
        return reserve;
    }

    public boolean isForceCapture() {
        return forceCapture;
    }
}
