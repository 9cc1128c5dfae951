// Stand-in for USB devices, which cannot be had here: a Robolectric shadow of UsbDeviceConnection
// that hands each connection's transfers to the emulated device attached under its UsbDevice.
package standin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection {
    /** An emulated device: what it answers on its endpoints. */
    public interface Device {
        /** Bulk OUT: takes the bytes; bulk IN: fills the buffer. The count transferred, or -1. */
        int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length);

        /** A control transfer; the count transferred, or -1. */
        int control(int requestType, int request, int value, int index, byte[] buffer, int offset, int length);

        String serial();
    }

    private static final Map<String, Device> devices = new HashMap<>();

    @RealObject
    private UsbDeviceConnection real;

    /** Plugs the device in, with the app's permission to use it. */
    public static void attach(Context context, UsbDevice usbDevice, Device device) {
        devices.put(usbDevice.getDeviceName(), device);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbDevice, true);
    }

    private Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(real, "mDevice");
        return devices.get(usbDevice.getDeviceName());
    }

    /**
     * Always true here, unlike Android, where claiming an interface can fail and return false.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Does nothing here, unlike Android, which closes the connection and frees its resources.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected String getSerial() {
        return device().serial();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return device().bulk(endpoint, buffer, 0, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return device().bulk(endpoint, buffer, offset, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        return device().control(requestType, request, value, index, buffer, 0, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset,
                                  int length, int timeout) {
        return device().control(requestType, request, value, index, buffer, offset, length);
    }
}
