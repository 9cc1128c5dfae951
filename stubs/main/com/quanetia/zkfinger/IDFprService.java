// Stand-in for the native fingerprint algorithm for sensors with encrypted firmware
// (com.quanetia.zkfinger.IDFprService), which cannot be had here: FingerprintService's quality and
// match, run only after the sensor passes the encrypted-firmware check (type 2).
package com.quanetia.zkfinger;

public class IDFprService {
    public interface CBInterface extends FingerprintService.CBInterface {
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

    public static int FP_GetQualityScore(byte[] image, byte[] template) {
        return FingerprintService.sensorPasses(callBack, 2) ? FingerprintService.quality(image, template) : FingerprintService.SENSOR_REFUSED;
    }

    public static int FP_ImageMatch(byte[] image1, byte[] image2, float[] score) {
        return FingerprintService.sensorPasses(callBack, 2) ? FingerprintService.match(image1, image2, score) : FingerprintService.SENSOR_REFUSED;
    }
}
