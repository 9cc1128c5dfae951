/*
 * Runs a USB Video Class camera through the serenegiant USBMonitor and UVCCamera classes, with
 * static helpers that step the exposure of the shared camera. The constructor registers a
 * USBMonitor with a UsbConnectListener only when given a UVCPreviewCallback. startPreview then
 * checks USB permission, sets the current device type from the attached device, applies per-model
 * settings on the first UVC100 preview, and sends frames to a CameraFrameListener. The camera
 * field is static, so the exposure helpers and every instance act on the same camera, and
 * release() destroys the monitor before closing the camera and surface.
 */
package com.belvaria.scanner.model;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.device.BaseCamera;
import com.belvaria.scanner.listener.PreviewFrameListener;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import drarovex.algo.algorithm.JRemoveBlinkInfoArray;
import drarovex.algo.algorithm.irIrisRecognition;

public class UvcCameraWrapper extends BaseCamera {

    CameraPreviewCallback.UVCPreviewCallback previewCallback;
    USBMonitor usbMonitor;
    USBMonitor.UsbControlBlock controlBlock;
    private Context context;
    private Surface previewSurface;
    EnumDeviceType deviceType;
    /**
     * Static so reduceExposure, addExposure and getExposure can reach the camera without an
     * instance.
     */
    static UVCCamera camera;

    /**
     * Index into exposureSteps, kept within 0..3 by applyCameraParams and the two exposure
     * helpers.
     */
    public static int currentFrame;
    // Exposure values stepped through by reduceExposure() and addExposure()
    private static final int[] exposureSteps = { 300, 350, 425, 500 };

    byte[] frameBuffer;
    private boolean firstPreview;
    private IFrameCallback frameCallback;
    PreviewFrameListener frameListener;
    private USBMonitor.OnDeviceConnectListener deviceConnectListener;
    /**
     * True from construction and after closeFlashLED, false after handleLampIdle.
     */
    boolean lampIdle;

    public UvcCameraWrapper(Context context, CameraPreviewCallback previewCallback, PreviewFrameListener frameListener) {
        firstPreview = true;
        deviceConnectListener = new UsbConnectListener(this);
        lampIdle = true;
        frameCallback = new CameraFrameListener(this);
        this.context = context;
        this.frameListener = frameListener;
        previewSurface = new Surface(new SurfaceTexture(0));
        deviceType = EnumDeviceType.getCurrentDevice();
        // Without a UVCPreviewCallback no USBMonitor is created, so startPreview always returns
        // false for this instance.
        if(!(previewCallback instanceof CameraPreviewCallback.UVCPreviewCallback)) {
            return;
        } else {
        	this.previewCallback = (CameraPreviewCallback.UVCPreviewCallback) previewCallback;
            usbMonitor = new USBMonitor(this.context, deviceConnectListener);
            usbMonitor.register();
            return;
        }
    }

    public void openCamera() {
        // Destroys any existing camera first so only one UVCCamera exists; the new object is only
        // constructed here.
        if(camera != null)
            closeCamera();
        camera = new UVCCamera();
    }

    public void closeCamera() {
        if(camera != null) {
            camera.destroy();
            // Resetting firstPreview makes the next UVC100 start run applyCameraParams again.
            firstPreview = true;
            camera = null;
        }
    }

    public boolean startPreview() {
        super.startPreview();
        if (camera == null) {
            openCamera();
        }
        if (usbMonitor != null) {
            UsbDevice device = usbMonitor.getIKDevice();
            // Without permission, the callback is told the camera is disconnected, a permission
            // request is issued and false is returned; the caller must start again once permission
            // is granted.
            if (!usbMonitor.hasPermission(device)){
                if (previewCallback != null) {
                    previewCallback.onCameraDisconnected();
                }
                usbMonitor.requestPermission(usbMonitor.getIKDevice());
                return false ;
            } else {
                // The device type comes from the attached USB device and becomes the global
                // current device, which applyCameraParams and the isSpecificDevice checks below
                // read.
                deviceType = EnumDeviceType.createEnumDeviceFromUsbDevice(device);
                EnumDeviceType.setCurrentDevice(deviceType);
                // Runs only on the first UVC100 start after construction or closeCamera:
                // parameters are applied, and preview is briefly started and stopped before the
                // real start below.
                if(EnumDeviceType.isSpecificDevice(EnumDeviceType.USB_UVC100) && firstPreview) {
                    applyCameraParams();
                    camera.startPreview();
                    camera.stopPreview();
                    firstPreview = false;
                }
                if(EnumDeviceType.isSpecificDevice(EnumDeviceType.USB_21B)) {
                    irIrisRecognition.IKIRRBinitRemoveBlinkInfo(JRemoveBlinkInfoArray.getInstance());
                }
                camera.setPreviewDisplay(previewSurface);
                camera.setFrameCallback(frameCallback, 3);
                camera.startPreview();
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean stopPreview() {
    	super.stopPreview();
        if(camera != null) {
            // The display is detached before the preview stops; stopping is always reported as
            // success.
            camera.setPreviewDisplay(null);
            if (camera != null) {
                camera.stopPreview();
            }
        }
        return true;
    }

    public void openFlashLED(int mode) {
        return;
    }

    /**
     * Only UVC100 with a live camera changes its lamps. Bit 2 (FLASH_LED_GREEN) is tested before
     * bit 4 (FLASH_LED_RED), so with mode 6 only the bit-2 branch runs; either way lampIdle
     * returns to true.
     */
    public void closeFlashLED(int mode) {
        if(!EnumDeviceType.isSpecificDevice(EnumDeviceType.USB_UVC100)) {
            return;
        } else {
            if (camera == null) {
                return;
            } else {
                camera.setLamp(6, 0);
                if ((mode & 2) != 0) {
                    camera.setLamp(2, 1);
                    camera.setLamp(2, 0);
                }
                else if((mode & 4) != 0) {
                    camera.setLamp(1, 1);
                    camera.setLamp(1, 0);
                }
                lampIdle = true;
            }
            return;
        }
    }

    /**
     * The USB monitor is destroyed before the camera is closed. Because camera is static, this
     * closes the camera shared with any other instance.
     */
    public void release() {
    	super.release();
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }
        closeCamera();
        if (previewSurface != null) {
        	previewSurface.release();
        	previewSurface = null;
        }
        frameBuffer = null;
        deviceType = null;
        frameListener = null;
        frameCallback = null;
        previewCallback = null;
        deviceConnectListener = null;
    }

    public void reconnect() {
        if (usbMonitor != null) {
            usbMonitor.trigger();
        }
    }

    public int getPreviewHeight() {
        if (deviceType != null) {
            return deviceType.getPreviewHeight();
        }
        return 0;
    }

    public int getPreviewWidth() {
        if (deviceType != null) {
            return deviceType.getPreviewWidth();
        }
        return 0;
    }

    /**
     * Reads the current device type for the preview size and format, resets currentFrame to 0,
     * then applies fixed image settings chosen by model name. Only an IllegalArgumentException
     * from this first block is caught, so the surface and frame callback are still attached after
     * a rejected setting.
     */
    final void applyCameraParams() {
        if(camera == null)
            return;
        else {
            deviceType = EnumDeviceType.getCurrentDevice();
            int previewWidth = deviceType.getPreviewWidth();
            int previewHeight = deviceType.getPreviewHeight();
            int param = deviceType.getIntParam();
            String modelName = deviceType.getModelName();
            try {
                camera.setPreviewSize(previewWidth, previewHeight, param);
                camera.updateCameraParams();
                currentFrame = 0;
                if(modelName == "100A") {
                    camera.setBrightness(50);
                    camera.setContrast(55);
                    camera.setHue(0);
                    camera.setSaturation(0);
                    camera.setSharpness(0);
                    camera.setGamma(75);
                    camera.setWhiteBlance(4600);
                    camera.setGain(0);
                }
                else if(modelName == "SUNPLUS") {
                    camera.setBrightness(146);
                    camera.setContrast(41);
                    camera.setHue(0);
                    camera.setSaturation(64);
                    camera.setSharpness(1);
                    camera.setGamma(98);
                    camera.setWhiteBlance(4000);
                }
                else if(modelName == "M21C") {
                    camera.setBrightness(-13);
                    camera.setContrast(45);
                    camera.setHue(0);
                    camera.setSaturation(64);
                    camera.setSharpness(60);
                    camera.setGamma(400);
                    camera.setWhiteBlance(4600);
                    camera.setGain(2);
                    // The exposure of 700 is replaced at once: currentFrame becomes 3, so
                    // exposureSteps[3] = 500 is applied and the helpers start from the top step.
                    camera.setExposure(700);
                    currentFrame = 3;
                    camera.setExposure(exposureSteps[currentFrame]);
                }
                else if(modelName == "21B") {
                    camera.setBrightness(117);
                    camera.setContrast(50);
                    camera.setHue(0);
                    camera.setSaturation(1);
                    camera.setSharpness(8);
                    camera.setGamma(150);
                    camera.setWhiteBlance(4000);
                    camera.setGain(0);
                }
            } catch(IllegalArgumentException exception) {
                exception.printStackTrace();
            }
            try {
                camera.setPreviewDisplay(previewSurface);
                camera.setFrameCallback(frameCallback, 3);
            } catch(Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
    }

    public void pause()
    {
    	super.pause();
    }

    public Object getCamera()
    {
        return camera;
    }

    /**
     * Called once the lamps are switched on for the first frame after an idle lamp.
     */
    static void handleLampIdle(UvcCameraWrapper wrapper) {
        wrapper.lampIdle = false;
    }
    
    /**
     * Steps down one entry and restarts the preview; for example, going from index 3 to 2 changes
     * the exposure from 500 to 425. At index 0, or with no camera, nothing happens.
     */
    public static void reduceExposure()
    {
    	if (camera == null) {
        	return ;
        }
    	
    	if (currentFrame <= 0)
        	return ;
        	
    	camera.updateCameraParams();
    	currentFrame--;
    	camera.setExposure(exposureSteps[currentFrame]);
    	camera.startPreview();
    }
    
    /**
     * Steps up one entry; for example, going from index 1 to 2 changes the exposure from 350 to
     * 425. At the last index (3), or with no camera, nothing happens.
     */
    public static void addExposure()
    {
    	if (camera == null) {
        	return ;
        }

        if (currentFrame >= exposureSteps.length - 1) {
        	return ;
        }
        
        camera.updateCameraParams();
        currentFrame++;
        camera.setExposure(exposureSteps[currentFrame]);
        camera.startPreview();
    }
        
    /**
     * Reports the step value rather than a reading from the camera, so after applyCameraParams on
     * a model other than M21C it is 300 whatever exposure the camera holds.
     */
    public static int getExposure()
    {
    	return exposureSteps[currentFrame];
    }

}
