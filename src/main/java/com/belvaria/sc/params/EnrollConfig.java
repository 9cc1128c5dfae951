/*
 * Holds one shared set of enrollment parameters. Callers fill it by chaining setters on
 * getInstance(), and IrisEngineImpl.doEnrollTask reads it: it pushes iris mode and work mode to
 * the eye detector, keeps the reserve bits, and passes the whole object to the enroll task. The
 * private constructor means only the held instance exists, so values persist between tasks until
 * they are overwritten, and unset fields stay 0 or false.
 */
package com.belvaria.sc.params;

public class EnrollConfig {
    private int workMode;
    private int irisMode;
    private int faceHandle;
    private int irisNeedCount;
    private int faceNeedCount;
    private int overTime;
    private int reserve;
    private boolean forceCapture;

    /**
     * Nested holder: the JVM builds the instance once, on first use, through class initialization.
     */
    private static final class EnrollConfigHolder {
        private static final EnrollConfig instance = new EnrollConfig();
    }

    private EnrollConfig() {}

    public static final EnrollConfig getInstance() {
        return EnrollConfigHolder.instance;
    }

    /**
     * Writes the held instance, which is also this because no other instance can exist, and
     * returns it so calls chain, e.g. getInstance().setWorkMode(0).setReserve(3).
     */
    public EnrollConfig setWorkMode(int workMode) {
        EnrollConfigHolder.instance.workMode = workMode;
        return EnrollConfigHolder.instance;
    }

    public EnrollConfig setIrisMode(int irisMode) {
        EnrollConfigHolder.instance.irisMode = irisMode;
        return EnrollConfigHolder.instance;
    }

    public EnrollConfig setFaceHandle(int faceHandle) {
        EnrollConfigHolder.instance.faceHandle = faceHandle;
        return EnrollConfigHolder.instance;
    }

    public EnrollConfig setIrisNeedCount(int irisNeedCount) {
        EnrollConfigHolder.instance.irisNeedCount = irisNeedCount;
        return EnrollConfigHolder.instance;
    }

    public EnrollConfig setFaceNeedCount(int faceNeedCount) {
        EnrollConfigHolder.instance.faceNeedCount = faceNeedCount;
        return EnrollConfigHolder.instance;
    }

    public EnrollConfig setOverTime(int overTime) {
        EnrollConfigHolder.instance.overTime = overTime;
        return EnrollConfigHolder.instance;
    }

    /**
     * Bit 0 keeps the preview running and bit 1 keeps the flash LED on when
     * IrisEngineImpl.stopAlgo ends the task; e.g. 3 keeps both.
     */
    public EnrollConfig setReserve(int reserve) {
        EnrollConfigHolder.instance.reserve = reserve;
        return EnrollConfigHolder.instance;
    }

    public EnrollConfig setForceCapture(boolean forceCapture) {
        EnrollConfigHolder.instance.forceCapture = forceCapture;
        return EnrollConfigHolder.instance;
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

    public boolean getForceCapture() {
        return forceCapture;
    }
}
