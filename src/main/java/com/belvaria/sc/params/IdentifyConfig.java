/*
 * Holds one shared set of identification parameters, filled by chaining setters on getInstance()
 * and read by IrisEngineImpl.doIdentifyTask. That method pushes iris mode and work mode to the eye
 * detector, keeps the reserve bits and passes the object to the identify task. It has the same
 * fields as the enrollment config except the force-capture flag, and values persist between tasks
 * until they are overwritten.
 */
package com.belvaria.sc.params;

public class IdentifyConfig {
    private int workMode;
    private int irisMode;
    private int faceHandle;
    private int irisNeedCount;
    private int faceNeedCount;
    private int overTime;
    private int reserve;

    /**
     * Lazy holder: the instance is created once, when this nested class is first used.
     */
    private static final class IdentifyConfigHolder {
        private static final IdentifyConfig instance = new IdentifyConfig();
    }

    private IdentifyConfig() {}

    public static final IdentifyConfig getInstance() {
        return IdentifyConfigHolder.instance;
    }

    /**
     * Each setter writes the single held instance and returns it for chaining.
     */
    public IdentifyConfig setWorkMode(int workMode) {
        IdentifyConfigHolder.instance.workMode = workMode;
        return IdentifyConfigHolder.instance;
    }

    public IdentifyConfig setIrisMode(int irisMode) {
        IdentifyConfigHolder.instance.irisMode = irisMode;
        return IdentifyConfigHolder.instance;
    }

    public IdentifyConfig setFaceHandle(int faceHandle) {
        IdentifyConfigHolder.instance.faceHandle = faceHandle;
        return IdentifyConfigHolder.instance;
    }

    public IdentifyConfig setIrisNeedCount(int irisNeedCount) {
        IdentifyConfigHolder.instance.irisNeedCount = irisNeedCount;
        return IdentifyConfigHolder.instance;
    }

    public IdentifyConfig setFaceNeedCount(int faceNeedCount) {
        IdentifyConfigHolder.instance.faceNeedCount = faceNeedCount;
        return IdentifyConfigHolder.instance;
    }

    public IdentifyConfig setOverTime(int overTime) {
        IdentifyConfigHolder.instance.overTime = overTime;
        return IdentifyConfigHolder.instance;
    }

    /**
     * Reserve bit 0 keeps the preview running and bit 1 keeps the flash LED on when stopAlgo ends
     * the task; e.g. 1 keeps only the preview.
     */
    public IdentifyConfig setReserve(int reserve) {
        IdentifyConfigHolder.instance.reserve = reserve;
        return IdentifyConfigHolder.instance;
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
}
