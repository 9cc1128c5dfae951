// Stand-in for the native fingerprint algorithm (com.quanetia.zkfinger.FingerprintService), which
// cannot be had here. It works only after the sensor passes its check (type 1) through the
// callback the sensor registers. Quality: the mean step between neighbouring pixels (ridge
// contrast), 0..100. Match score: the correlation of the two images' grey levels, 0..100.
package com.quanetia.zkfinger;

public class FingerprintService {
    public interface CBInterface {
        int CheckSensor(int type);
    }

    static final int SENSOR_REFUSED = -20, BAD_IMAGE = -21;
    private static CBInterface callBack;

    public static synchronized void SetCallBack(CBInterface cb) {
        callBack = cb;
    }

    public static synchronized void ResetCallBack(CBInterface cb) {
        if (callBack == cb) {
            callBack = null;
        }
    }

    static synchronized boolean sensorPasses(CBInterface cb, int type) {
        return cb != null && cb.CheckSensor(type) == 0;
    }

    public static int FP_GetQualityScore(byte[] image, byte[] template) {
        return sensorPasses(callBack, 1) ? quality(image, template) : SENSOR_REFUSED;
    }

    public static int FP_ImageMatch(byte[] image1, byte[] image2, float[] score) {
        return sensorPasses(callBack, 1) ? match(image1, image2, score) : SENSOR_REFUSED;
    }

    /** Also fills template (up to 512 bytes) with the image's block means. */
    static int quality(byte[] image, byte[] template) {
        if (image == null || image.length < 2) {
            return BAD_IMAGE;
        }
        long steps = 0;
        for (int i = 1; i < image.length; i++) {
            steps += Math.abs((image[i] & 0xff) - (image[i - 1] & 0xff));
        }
        if (template != null) {
            int blocks = Math.min(512, template.length), size = Math.max(1, image.length / blocks);
            for (int b = 0; b < blocks; b++) {
                long sum = 0;
                for (int i = b * size; i < (b + 1) * size && i < image.length; i++) {
                    sum += image[i] & 0xff;
                }
                template[b] = (byte) (sum / size);
            }
        }
        return (int) Math.min(100, steps * 100 / (image.length - 1) / 24);
    }

    static int match(byte[] image1, byte[] image2, float[] score) {
        int n = Math.min(image1.length, image2.length);
        double sum1 = 0, sum2 = 0;
        for (int i = 0; i < n; i++) {
            sum1 += image1[i] & 0xff;
            sum2 += image2[i] & 0xff;
        }
        double mean1 = sum1 / n, mean2 = sum2 / n, cross = 0, var1 = 0, var2 = 0;
        for (int i = 0; i < n; i++) {
            double a = (image1[i] & 0xff) - mean1, b = (image2[i] & 0xff) - mean2;
            cross += a * b;
            var1 += a * a;
            var2 += b * b;
        }
        if (var1 == 0 || var2 == 0) {
            score[0] = 0;
            return BAD_IMAGE;
        }
        score[0] = (float) Math.max(0, 100 * cross / Math.sqrt(var1 * var2));
        return 0;
    }
}
