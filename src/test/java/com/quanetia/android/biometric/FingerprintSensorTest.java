/*
 * Tests NIDFPSensor over USB against a FingerprintSensor device that is attached at VID 0x1b55 and
 * PID 0x0120 and serves Fingers images. setUp attaches the device and creates the sensor through
 * the factory; tearDown destroys it. capture puts a finger image on the device, then reads one raw
 * image sized by the sensor. The tests cover capture, quality scoring, matching, reopening, the
 * encrypted-firmware flag and error cases, and also the handheld and POS power helpers, which
 * record their effects in the SerialPort and ShadowPosUtil maps.
 */
package com.quanetia.android.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.common.pos.api.util.posutil.PosUtil;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.utils.HHDeviceControl;
import com.quanetia.android.biometric.nidfpsensor.NIDFPFactory;
import com.quanetia.android.biometric.nidfpsensor.NIDFPSensor;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import cn.pda.serialport.SerialPort;
import standin.FingerprintSensor;
import standin.ShadowPosUtil;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTest {
    FingerprintSensor device;
    NIDFPSensor sensor;

    /**
     * Builds the parameter map the factory and transport read the USB vendor and product IDs from.
     */
    static Map<String, Object> ids(int vid, int pid) {
        Map<String, Object> info = new HashMap<>();
        info.put("param.key.vid", vid);
        info.put("param.key.pid", pid);
        return info;
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The device is attached with the Fingers image size, so the sensor is expected to report
        // 256x360 once it is open.
        device = FingerprintSensor.attach(context, 0x1b55, 0x0120, Fingers.WIDTH, Fingers.HEIGHT);
        sensor = NIDFPFactory.createNIDFPSensor(context, TransportType.USB, ids(0x1b55, 0x0120));
    }

    @After
    public void tearDown() {
        sensor.destroy();
    }

    byte[] capture(byte[] finger) throws NIDFPException {
        // The image placed here is what the next raw capture returns; null means no finger.
        device.finger = finger;
        // The buffer is sized from the sensor: 256 * 360 = 92160 bytes.
        byte[] image = new byte[sensor.getFpImgWidth() * sensor.getFpImgHeight()];
        sensor.GetFPRawData(0, image);
        return image;
    }

    @Test
    public void openCaptureScoreMatchAndClose() throws Exception {
        // The factory keeps the sensor it created under the class's canonical name and returns
        // that same object.
        assertSame(sensor, NIDFPFactory.getExistingNIDFPSensor(NIDFPSensor.class.getCanonicalName()));
        sensor.open(0);
        assertEquals(Fingers.WIDTH, sensor.getFpImgWidth());
        assertEquals(Fingers.HEIGHT, sensor.getFpImgHeight());
        byte[] first = capture(Fingers.finger(1, 10));
        // A raw capture returns the device's image byte for byte.
        assertArrayEquals(Fingers.finger(1, 10), first);
        // Same ridge seed with new noise, then a different seed, give a matching pair and a
        // non-matching pair.
        byte[] again = capture(Fingers.finger(1, 11));
        byte[] other = capture(Fingers.finger(2, 12));

        byte[] template = new byte[512];
        // A real finger scores above 60; a blank image with no template buffer scores below 5.
        assertTrue(sensor.getQualityScore(first, template) > 60);
        assertTrue(sensor.getQualityScore(new byte[first.length], null) < 5);
        assertTrue(sensor.ImageMatch(0, first, again) > 80);
        assertTrue(sensor.ImageMatch(0, first, other) < 30);
        // A 100-byte probe does not have the image's length and is expected to score 0.
        assertEquals(0, sensor.ImageMatch(0, first, new byte[100]), 0);

        sensor.setParameter(0, NIDFPSensor.PARAM_CODE_CAPTURE_MODE, NIDFPSensor.PARAM_CODE_DETECT_FLAG);
        assertEquals(NIDFPSensor.PARAM_CODE_DETECT_FLAG, sensor.getParameter(0, NIDFPSensor.PARAM_CODE_CAPTURE_MODE));
        assertEquals(0, sensor.getExceptStatus());
        assertTrue(NIDFPSensor.version().startsWith("2.0.2"));

        sensor.close(0);
        // Once closed, matching gives 0 and the width parameter reads 0.
        assertEquals(0, sensor.ImageMatch(0, first, again), 0);
        assertEquals(0, sensor.getParameter(0, NIDFPSensor.PARAM_CODE_IMG_WIDTH));
    }

    @Test
    public void afterCloseAndReopenTheAlgorithmChecksTheOpenSensor() throws Exception {
        // A close followed by a new open must leave matching working, with a score above 80.
        sensor.open(0);
        sensor.close(0);
        sensor.open(0);
        byte[] first = capture(Fingers.finger(3, 1));
        assertTrue(sensor.ImageMatch(0, first, capture(Fingers.finger(3, 2))) > 80);
    }

    @Test
    public void theEncryptedFirmwareAlgorithmNeedsASensorThatHasIt() throws Exception {
        // The flag is set before open. While the device lacks encrypted firmware, matching gives 0
        // and quality is negative.
        sensor.setEncryptFirmware(true);
        sensor.open(0);
        byte[] first = capture(Fingers.finger(4, 1));
        byte[] again = capture(Fingers.finger(4, 2));
        assertEquals(0, sensor.ImageMatch(0, first, again), 0);
        assertTrue(sensor.getQualityScore(first, null) < 0);
        device.encryptedFirmware = true;
        // Setting the device's flag is enough for matching to work again, with no reopen.
        assertTrue(sensor.ImageMatch(0, first, again) > 80);
    }

    @Test
    public void missingSensorFingerOrOpenAreErrors() throws Exception {
        // No device is attached at PID 0x9999, so open must throw.
        NIDFPSensor absent = NIDFPFactory.createNIDFPSensor(RuntimeEnvironment.getApplication(), TransportType.USB,
                ids(0x1b55, 0x9999));
        try {
            absent.open(0);
            fail("opened a sensor that is not there");
        } catch (NIDFPException expected) {
        }
        try {
            // The setUp sensor has not been opened yet, so a capture throws.
            capture(Fingers.finger(1, 1));
            fail("captured before open");
        } catch (NIDFPException expected) {
        }
        sensor.open(0);
        try {
            capture(null);
            fail("captured without a finger");
        } catch (NIDFPException expected) {
            // The test expects the message of a failed capture to begin with "Capture failed".
            assertTrue(expected.getMessage().startsWith("Capture failed"));
        }
    }

    @Test
    public void handheldPowerGpioAndPosPeripheralPower() {
        // Takes a comma-separated list: "3.3V" is recorded under that key and "scan power" under
        // "scan".
        HHDeviceControl.HHDevicePowerOn("3.3V,5V,scan power");
        assertEquals(true, SerialPort.power.get("3.3V"));
        assertEquals(true, SerialPort.power.get("scan"));
        HHDeviceControl.HHDevicePowerOff("5V, rfid power");
        assertEquals(false, SerialPort.power.get("5V"));
        // After this call 5V is recorded as false, while no "rfid" entry exists at all.
        assertEquals(null, SerialPort.power.get("rfid"));
        HHDeviceControl.HHDeviceGpioHigh(7);
        assertEquals(true, SerialPort.gpio.get(7));
        HHDeviceControl.HHDeviceGpioLow(7);
        assertEquals(false, SerialPort.gpio.get(7));

        // The POS helper records the fingerprint power as 1 for on and the RFID power as 0 for
        // off.
        PosUtil.setFingerPrintPower(PosUtil.FINGERPRINT_POWER_ON);
        PosUtil.setRfidPower(PosUtil.RFID_POWER_OFF);
        assertEquals(Integer.valueOf(1), ShadowPosUtil.power.get("fingerprint"));
        assertEquals(Integer.valueOf(0), ShadowPosUtil.power.get("rfid"));
    }
}
