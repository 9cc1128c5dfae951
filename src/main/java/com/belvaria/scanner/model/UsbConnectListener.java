/*
 * Reacts to USB camera events. It asks for permission on attach, opens and configures the camera
 * on a new connection, and tears it down on detach, telling the wrapper's preview callback of
 * connect, disconnect and detach. The current device type is set globally on connect and cleared
 * on detach, and frame processing branches on that value.
 */
package com.belvaria.scanner.model;

import android.hardware.usb.UsbDevice;

import com.belvaria.ia.capture.DnSmpDetect;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.serenegiant.usb.USBMonitor;

final class UsbConnectListener implements USBMonitor.OnDeviceConnectListener {
    private UvcCameraWrapper camera;

    UsbConnectListener(UvcCameraWrapper uvcCamera) {
        this.camera = uvcCamera;
    }

    @Override
    public final void onAttach(UsbDevice usbDevice) {
        if (this.camera.usbMonitor != null) {
            this.camera.usbMonitor.requestPermission(usbDevice);
        }
    }

    @Override
    public final void onConnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock, boolean createNew) {
        // Only a new connection is handled. With createNew false, nothing happens.
        if (createNew) {
            if (UvcCameraWrapper.camera == null) {
                this.camera.openCamera();
            }
            this.camera.controlBlock = usbControlBlock;
            UvcCameraWrapper.camera.open(this.camera.controlBlock);
            // The device type is derived from the USB device and made current before camera
            // parameters are applied and before listeners hear of the connection.
            this.camera.deviceType = EnumDeviceType.createEnumDeviceFromUsbDevice(usbDevice);
            EnumDeviceType.setCurrentDevice(this.camera.deviceType);
            this.camera.applyCameraParams();
            if (this.camera.previewCallback != null) {
                this.camera.previewCallback.onCameraConnected();
            }
        }
    }

    @Override
    public final void onDisconnect(UsbDevice usbDevice, USBMonitor.UsbControlBlock usbControlBlock) {
        if (this.camera.previewCallback != null) {
            this.camera.previewCallback.onCameraDisconnected();
        }
    }

    @Override
    public final void onDettach(UsbDevice usbDevice) {
        // Device verification is reset and the current device cleared before the camera is closed
        // and the detach is reported.
        DnSmpDetect.getInstance().resetDevVerify();
        EnumDeviceType.setCurrentDevice(null);
        this.camera.closeCamera();
        if (this.camera.previewCallback != null) {
            this.camera.previewCallback.onCameraDettached();
        }
    }

    /**
     * Cancelled permission requests are ignored.
     */
    @Override
    public final void onCancel(UsbDevice usbDevice) {
    }
}
