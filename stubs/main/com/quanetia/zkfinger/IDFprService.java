// Stand-in for the native fingerprint algorithm for sensors with encrypted firmware
// (com.quanetia.zkfinger.IDFprService), which cannot be had here: FingerprintService's quality and
// match, run only after the sensor passes the encrypted-firmware check (type 2).
package com.quanetia.zkfinger;

public class IDFprService {
    public interface CBInterface {
        int CheckSensor(int type);
    }

    private static CBInterface callBack;

    public static synchronized void SetCallBack(CBInterface cb) {
        callBack = cb;
    }

    public static synchronized void ResetCallBack(CBInterface cb) {
        if (callBack == cb) {
            callBack = null;
        }
    }

    private static synchronized boolean sensorPasses() {
        return callBack != null && callBack.CheckSensor(2) == 0;
    }

    public static int FP_GetQualityScore(byte[] image, byte[] template) {
        return sensorPasses() ? FingerprintService.quality(image, template) : FingerprintService.SENSOR_REFUSED;
    }

    public static int FP_ImageMatch(byte[] image1, byte[] image2, float[] score) {
        return sensorPasses() ? FingerprintService.match(image1, image2, score) : FingerprintService.SENSOR_REFUSED;
    }
}
