// Stand-in for the UVC camera library's USB monitor (com.serenegiant.usb), which cannot be had
// here: it reports the USB devices Android's UsbManager lists, and connects those it may use.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    /** An open connection to one device. */
    public static class UsbControlBlock {
        public final UsbDevice device;
        public final UsbDeviceConnection connection;

        UsbControlBlock(UsbManager manager, UsbDevice device) {
            this.device = device;
            this.connection = manager.openDevice(device);
        }
    }

    private final UsbManager manager;
    private final OnDeviceConnectListener listener;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    public void register() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            listener.onAttach(device);
        }
    }

    /** The first attached device, or null. */
    public UsbDevice getIKDevice() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            return device;
        }
        return null;
    }

    public boolean hasPermission(UsbDevice device) {
        return device != null && manager.hasPermission(device);
    }

    /** Connects a permitted device; a device that may not be used is cancelled. */
    public void requestPermission(UsbDevice device) {
        if (hasPermission(device)) {
            listener.onConnect(device, new UsbControlBlock(manager, device), true);
        } else {
            // Unlike the UVC library, which asks the user for permission through UsbManager, this
            // stub cancels a device without permission at once.
            listener.onCancel(device);
        }
    }

    public void trigger() {
        UsbDevice device = getIKDevice();
        if (hasPermission(device)) {
            requestPermission(device);
        }
    }

    public void destroy() {
    }
}
