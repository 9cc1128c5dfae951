// Stand-in for the native fingerprint capture library (com.quanetia.android.biometric.IDFPRCap),
// which cannot be had here. It talks to the sensor through the connection ZKUSBHOSTAPIService
// holds, with vendor control requests: 0xC0/1 image size (width, height: 16 bits each, little
// endian), 0x40/2 take an image (fails without a finger), 0xC0/3 sensor check of a type (1 byte,
// 0 = passed), 0x40/4 and 0xC0/5 set and get a 4-byte parameter; the image is then read over bulk IN.
package com.quanetia.android.biometric;

import android.hardware.usb.UsbDeviceConnection;

import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

import java.util.HashMap;
import java.util.Map;

public class IDFPRCap {
    static final int TIMEOUT = 1000;
    private static final Map<Long, ZKUSBHOSTAPIService> open = new HashMap<>();
    private static long lastHandle;

    /** A handle for the sensor, or 0 when it does not answer. */
    public static synchronized long openDevice(ZKUSBHOSTAPIService service) {
        if (service == null || service.getUSBDevConn() == null || size(service) == null) {
            return 0;
        }
        open.put(++lastHandle, service);
        return lastHandle;
    }

    public static synchronized int closeDevice(long handle) {
        return open.remove(handle) == null ? -1 : 0;
    }

    static int[] size(ZKUSBHOSTAPIService service) {
        byte[] info = new byte[4];
        if (service.getUSBDevConn().controlTransfer(0xC0, 1, 0, 0, info, 4, TIMEOUT) != 4) {
            return null;
        }
        return new int[]{(info[0] & 0xff) | (info[1] & 0xff) << 8, (info[2] & 0xff) | (info[3] & 0xff) << 8};
    }

    /** Parameter 1 is the image width, 2 its height; others come from the sensor. 0, or -1. */
    public static synchronized int getParameter(long handle, int code, byte[] value, int[] length) {
        ZKUSBHOSTAPIService service = open.get(handle);
        if (service == null || length[0] < 4) {
            return -1;
        }
        if (code == 1 || code == 2) {
            int n = size(service)[code - 1];
            value[0] = (byte) n;
            value[1] = (byte) (n >> 8);
            value[2] = value[3] = 0;
        } else if (service.getUSBDevConn().controlTransfer(0xC0, 5, code, 0, value, 4, TIMEOUT) != 4) {
            return -1;
        }
        length[0] = 4;
        return 0;
    }

    public static synchronized int setParameter(long handle, int code, byte[] value, int length) {
        ZKUSBHOSTAPIService service = open.get(handle);
        return service == null || service.getUSBDevConn().controlTransfer(0x40, 4, code, 0, value, length, TIMEOUT) < 0
                ? -1 : 0;
    }

    /** Takes an image into buffer; the byte count, or 0 / -1 when none was taken. */
    public static int capture(long handle, byte[] buffer, int length) {
        ZKUSBHOSTAPIService service;
        synchronized (IDFPRCap.class) {
            service = open.get(handle);
        }
        if (service == null) {
            return -1;
        }
        UsbDeviceConnection connection = service.getUSBDevConn();
        int[] size = size(service);
        int total = Math.min(length, size[0] * size[1]);
        if (connection.controlTransfer(0x40, 2, 0, 0, null, 0, TIMEOUT) < 0) {
            return 0;
        }
        int got = 0;
        while (got < total) {
            byte[] chunk = new byte[Math.min(16384, total - got)];
            int n = connection.bulkTransfer(service.getInEndpoint(), chunk, chunk.length, TIMEOUT);
            if (n <= 0) {
                return -1;
            }
            System.arraycopy(chunk, 0, buffer, got, n);
            got += n;
        }
        return got;
    }

    /** The sensor's answer to a check of that type; -1 on a handle that is not open. */
    public static synchronized int checkSensor(long handle, int type) {
        ZKUSBHOSTAPIService service = open.get(handle);
        byte[] answer = new byte[1];
        if (service == null || service.getUSBDevConn().controlTransfer(0xC0, 3, type, 0, answer, 1, TIMEOUT) != 1) {
            return -1;
        }
        return answer[0];
    }
}
