// Stand-in for the USB fingerprint sensor, which cannot be had here. It answers the capture
// library's vendor control requests (see IDFPRCap: image size, take an image, sensor check, 4-byte
// parameters), returns the finger image it is given over bulk IN after an image is taken, echoes
// over bulk IN what was last written to bulk OUT otherwise, accepts the USB-serial set-up requests
// and any other vendor request, and records the control requests sent to it.
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FingerprintSensor implements ShadowUsbConnection.Device {
    public final UsbDevice usbDevice;
    public final int width, height;
    /** The finger on the sensor, width x height grey bytes; null when none is. */
    public byte[] finger;
    /** Whether its firmware is encrypted (passes sensor check type 2; type 1 always passes). */
    public boolean encryptedFirmware;
    /** Control requests received: {requestType, request, value, index}. */
    public final List<int[]> requests = new ArrayList<>();
    private final Map<Integer, byte[]> parameters = new HashMap<>();
    private byte[] pending = new byte[0];

    /** A sensor of that vendor and product id plugged in and permitted. */
    public static FingerprintSensor attach(Context context, int vendorId, int productId, int width, int height) {
        UsbInterface sensor = new UsbInterface(0, 0, "sensor", 0xff, 0, 0);
        sensor.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "sensor", 0x80, 100);
        configuration.setInterfaces(new UsbInterface[]{sensor});
        String serial = "FP" + productId + "-0042";
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/" + vendorId + "/" + productId, vendorId, productId,
                0, 0, 0, "Quanetia", "Fingerprint sensor", "1.0", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
        FingerprintSensor fingerprintSensor = new FingerprintSensor(device, width, height);
        ShadowUsbConnection.attach(context, device, fingerprintSensor);
        return fingerprintSensor;
    }

    FingerprintSensor(UsbDevice usbDevice, int width, int height) {
        this.usbDevice = usbDevice;
        this.width = width;
        this.height = height;
    }

    public String serial() {
        return usbDevice.getSerialNumber();
    }

    public synchronized int control(int type, int request, int value, int index, byte[] buffer, int offset, int length) {
        requests.add(new int[]{type, request, value, index});
        byte[] answer;
        if (type == 0xC0 && request == 1) {
            answer = new byte[]{(byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)};
        } else if (type == 0x40 && request == 2) {
            if (finger == null) {
                return -1;
            }
            pending = finger.clone();
            return 0;
        } else if (type == 0xC0 && request == 3) {
            answer = new byte[]{(byte) (value == 1 || (value == 2 && encryptedFirmware) ? 0 : 1)};
        } else if (type == 0x40 && request == 4) {
            parameters.put(value, Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        } else if (type == 0xC0 && request == 5) {
            answer = parameters.getOrDefault(value, new byte[4]);
        } else if (type == 0xC0) {
            answer = new byte[]{0x30, 0};
        } else {
            return type == 0x40 ? length : -1;
        }
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        return n;
    }

    public synchronized int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (endpoint.getDirection() == 0) {
            pending = Arrays.copyOfRange(buffer, offset, offset + length);
            return length;
        }
        int n = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }
}
