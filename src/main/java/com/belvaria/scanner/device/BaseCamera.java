package com.belvaria.scanner.device;

/**
 * Base for camera drivers: subclasses must implement open/close, flash and preview size; other
 * hooks default to no-ops or zero.
 */
public abstract class BaseCamera {
    /**
     * Starts true, so frames are ignored until startPreview runs.
     */
    protected boolean isStopPreview = true;

    /**
     * Close and release camera
     */
    abstract public void closeCamera();

    /**
     * Open and initialize camera
     */
    abstract public void openCamera();

    /**
     * Open camera flash led
     */
    abstract public void openFlashLED(int value);

    /**
     * Close camera flash led
     */
    abstract public void closeFlashLED(int value);

    /**
     * Start preview
     * 
     * @return true if open success, otherwise false
     */
    public boolean startPreview() {
        // Base version only flips the flag; overrides that really start hardware should keep this
        // flag in step.
        isStopPreview = false;
        return true;
    }

    /**
     * Stop preview
     */
    public boolean stopPreview() {
        // Preview forwarders check this flag and drop frames once it is set.
        isStopPreview = true;
        return true;
    }

    public final boolean isStopPreview() {
        return isStopPreview;
    }

    /**
     * Default to get current CMOS gain value. Not implemented unless being overrided.
     */
    public float getGain() {
        // 0 means not supported by this camera, not a measured gain.
        return 0;
    }

    /**
     * Default to get current CMOS AE value. Not implemented unless being overrided.
     */
    public int getAE() {
        return 0;
    }

    /**
     * Set current camera brightness mode.
     */
    public void setCameraBrightness(int level) {
    }

    /**
     * Get current camera brightness mode.
     */
    public int getCameraBrightness() {
        return 0;
    }

    /**
     * Update camera AE and gain value.
     */
    public void updateAEandGain(int AE, float gain) {
    }

    /**
     * Get current camera preview height.
     */
    abstract public int getPreviewHeight();

    /**
     * Get current camera preview width.
     */
    abstract public int getPreviewWidth();

    /**
     * Get the underlying camera instance.
     */
    abstract public Object getCamera();

    /**
     * Release camera resources.
     */
    public void release() {
        // Flash is turned off before the camera is closed.
        closeFlashLED(0);
        closeCamera();
    }

    /**
     * Get camera preview rotate angle.
     */
    public int getCameraRotateAngle() {
        return 0;
    }

    /**
     * Reconnect to this device.
     */
    public void reconnect() {
        // Default reconnect just restarts preview, assuming the camera is still open.
        startPreview();
    }

    /**
     * Pause camera preview.
     */
    public void pause() {
        // Turns the flash off first, then stops preview; the camera stays open so reconnect can
        // restart it.
        closeFlashLED(0);
        stopPreview();
    }
}
