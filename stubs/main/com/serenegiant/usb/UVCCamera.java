// Stand-in for the UVC camera library's camera (com.serenegiant.usb), which cannot be had here: it
// keeps the settings it is given; a device that delivers frames is not rebuilt.
package com.serenegiant.usb;

import android.view.Surface;

public class UVCCamera {
    public USBMonitor.UsbControlBlock controlBlock;
    public IFrameCallback frameCallback;
    public Surface previewDisplay;
    public int width, height, format, frameFormat;
    public int brightness, contrast, hue, saturation, sharpness, gamma, whiteBalance, gain, exposure;
    public final int[] lamps = new int[8];
    public boolean previewing;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        controlBlock = ctrlBlock;
    }

    public void destroy() {
        previewing = false;
        controlBlock = null;
    }

    public void setPreviewSize(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void updateCameraParams() {
    }

    public void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
        frameFormat = pixelFormat;
    }

    /**
     * Only sets a flag in this stub, so no frame ever reaches the callback or the surface, unlike
     * the library's camera, which starts streaming from the device.
     */
    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void setLamp(int lamp, int on) {
        lamps[lamp] = on;
    }

    public void setBrightness(int v) { brightness = v; }
    public void setContrast(int v) { contrast = v; }
    public void setHue(int v) { hue = v; }
    public void setSaturation(int v) { saturation = v; }
    public void setSharpness(int v) { sharpness = v; }
    public void setGamma(int v) { gamma = v; }
    public void setWhiteBlance(int v) { whiteBalance = v; }
    public void setGain(int v) { gain = v; }
    public void setExposure(int v) { exposure = v; }
}
