/*
 * Exercises USBTransportDevice against a device attached at VID 0x1a86 and PID 0x7523. The first
 * test covers counting and opening devices, echoed bulk transfers, checking buffer lengths and
 * recording control requests in device.requests. It also covers the connection-exception flag,
 * baud configuration and freeing the device. The second test checks ToolUtils' hex text and its
 * grey bitmaps.
 */
package com.quanetia.android.biometric.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.FingerprintSensor;

@RunWith(RobolectricTestRunner.class)
public class UsbTransportTest {
    @Test
    public void openTransferControlSerialConfigureAndFree() throws Exception {
        FingerprintSensor device = FingerprintSensor.attach(RuntimeEnvironment.getApplication(), 0x1a86, 0x7523, 8, 8);
        USBTransportDevice usb = new USBTransportDevice(RuntimeEnvironment.getApplication());
        Map<String, Object> ids = new HashMap<>();
        ids.put("param.key.vid", 0x1a86);
        ids.put("param.key.pid", 0x7523);
        usb.parameters = ids;
        // init reports one matching device, so index 1 is out of range and open throws
        // OPEN_INVALID.
        assertEquals(1, usb.init());
        try {
            usb.open(1);
            fail("opened an index past the devices");
        } catch (USBTransportException expected) {
            assertEquals(USBTransportException.OPEN_INVALID, expected.getErrorCode());
        }
        usb.open(0);
        assertEquals("FP29987-0042", usb.getSerialNumber(0));

        byte[] sent = {1, 2, 3, 4};
        // The device echoes what is written: the four bytes sent come back from read.
        usb.write(0, sent, 4, 500);
        byte[] received = new byte[4];
        assertEquals(4, usb.read(0, received, 4, 500));
        assertArrayEquals(sent, received);
        try {
            // A length of 8 is more than the 4-byte array holds, so the write throws
            // INVALID_BUFFER.
            usb.write(0, sent, 8, 500);
            fail("wrote past the buffer");
        } catch (USBTransportException expected) {
            assertEquals(USBTransportException.INVALID_BUFFER, expected.getErrorCode());
        }

        usb.control(0, sent, 4, 500);
        // Each recorded request is an int array. Element 1 of the latest one is checked after the
        // control call.
        assertEquals(0xFA, device.requests.get(device.requests.size() - 1)[1]);
        // Twelve failing calls with request type 0xA0 each give internal error -1 and leave the
        // connection-exception flag set. One successful 0xC0 call clears it.
        for (int i = 0; i < 12; i++) {
            try {
                usb.controlEx(0, 0xA0, 9, 0, 0, null, 0, 500);
                fail("an unknown request type went through");
            } catch (USBTransportException expected) {
                assertEquals(-1, expected.getInternalErrorCode());
            }
        }
        assertTrue(usb.isConnectExcepted());
        usb.controlEx(0, 0xC0, 9, 0, 0, received, 2, 500);
        assertFalse(usb.isConnectExcepted());

        assertTrue(usb.SetConfigUsb(0, 115200));
        boolean baud = false;
        // Looks through every recorded request for one with these three values after the 115200
        // baud configuration.
        for (int[] request : device.requests) {
            baud |= request[1] == 0xA1 && request[2] == 0xC39C && request[3] == 0xCC8B;
        }
        assertTrue(baud);

        usb.close(0);
        usb.free(0);
        try {
            // A device that has been closed and freed throws OPERATE_INVALID on read.
            usb.read(0, received, 4, 500);
            fail("read a freed device");
        } catch (USBTransportException expected) {
            assertEquals(USBTransportException.OPERATE_INVALID, expected.getErrorCode());
        }
    }

    @Test
    public void hexTextAndGreyBitmaps() {
        // Each byte becomes two upper-case hex digits with a leading zero. Offset 1 and length 1
        // give "AB", and the same range on a one-byte array gives "".
        assertEquals("00AB7F", ToolUtils.bytesToHexString(new byte[]{0, (byte) 0xAB, 0x7F}));
        assertEquals("AB", ToolUtils.bytesToHexString(new byte[]{0, (byte) 0xAB, 0x7F}, 1, 1));
        assertEquals("", ToolUtils.bytesToHexString(new byte[]{1}, 1, 1));
        // Bytes run row by row, so index 2 is pixel x 0, y 1. There 0xFF gives opaque white, while
        // the 0 at index 0 gives opaque black.
        Bitmap bitmap = ToolUtils.renderCroppedGreyScaleBitmap(new byte[]{0, (byte) 0x80, (byte) 0xFF, 0x10}, 2, 2);
        assertEquals(2, bitmap.getWidth());
        assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 1));
        assertEquals(0xFF000000, bitmap.getPixel(0, 0));
    }
}
