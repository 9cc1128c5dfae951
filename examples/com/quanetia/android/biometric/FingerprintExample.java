/*
 * Captures a series of made fingers through the NIDFP sensor API and scores them. The USB device
 * is attached with a given image size, and the factory finds it by vendor and product id. After
 * open, each loop pass sets the device's next finger, reads a raw image and grades it. It then
 * matches that image against the first one kept.
 */
package com.quanetia.android.biometric;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.nidfpsensor.NIDFPFactory;
import com.quanetia.android.biometric.nidfpsensor.NIDFPSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.FingerprintSensor;

/**
 * Example: opens the USB fingerprint sensor, captures the made fingers -Dfingers names (seeds,
 * default "1,1,2": the same finger twice, then another), prints each image's quality and the
 * match score of the first image with each later one, and closes. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Fingers.WIDTH and HEIGHT set the device's image size. The buffers below are sized from
        // what the sensor then reports.
        FingerprintSensor device = FingerprintSensor.attach(context, 0x1b55, 0x0120, Fingers.WIDTH, Fingers.HEIGHT);
        Map<String, Object> ids = new HashMap<>();
        // These are the same ids passed to attach, so the factory picks this device.
        ids.put("param.key.vid", 0x1b55);
        ids.put("param.key.pid", 0x0120);
        NIDFPSensor sensor = NIDFPFactory.createNIDFPSensor(context, TransportType.USB, ids);
        sensor.open(0);
        System.out.println("sensor " + NIDFPSensor.version() + ", image " + sensor.getFpImgWidth() + "x"
                + sensor.getFpImgHeight());
        String[] fingers = System.getProperty("fingers", "1,1,2").split(",");
        byte[] first = null;
        for (int i = 0; i < fingers.length; i++) {
            // The finger set here decides what the next GetFPRawData returns. With the default
            // "1,1,2", the first two reads come from the same seed.
            device.finger = Fingers.finger(Long.parseLong(fingers[i].trim()), i);
            byte[] image = new byte[sensor.getFpImgWidth() * sensor.getFpImgHeight()];
            sensor.GetFPRawData(0, image);
            // A 512-byte scratch buffer is passed along and then dropped.
            String line = "finger " + fingers[i].trim() + ": quality " + sensor.getQualityScore(image, new byte[512]);
            // The first image becomes the reference. Every later image is matched against it, not
            // against the image just before it.
            if (first == null) {
                first = image;
            } else {
                line += String.format(", match score with the first image %.1f", sensor.ImageMatch(0, first, image));
            }
            System.out.println(line);
        }
        // close undoes open(0), and destroy follows it, in that order.
        sensor.close(0);
        sensor.destroy();
    }
}
