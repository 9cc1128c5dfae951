/*
 * Holds one process-wide camera front end that picks a USB (UVC) or an infrared backend when it is
 * created, then forwards camera calls to that backend. The getInstance overload that takes
 * arguments must run first. It builds the singleton only when none exists, so arguments from later
 * calls are ignored until release() clears both the backend and the singleton. Preview frames go
 * straight from the backend to the listener given at creation, not through this class.
 */
package com.belvaria.scanner.model;

import android.content.Context;

import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.device.BaseCamera;
import com.belvaria.scanner.listener.PreviewFrameListener;

public class CameraManager {
	
	private static CameraManager instance;
	
	/**
	 * The values are distinct powers of two, so modes can be combined with bitwise OR; the UVC
	 * backend tests bits 2 and 4 with AND.
	 */
	public static final int FLASH_LED_WHITE = 1;
	public static final int FLASH_LED_GREEN = 2;
	public static final int FLASH_LED_RED = 4;
 	public static final int FLASH_LED_LEFT = 8;
	public static final int FLASH_LED_RIGHT = 16;
	
	private BaseCamera camera;
	
	/**
	 * Throws until the overload that takes arguments has created the singleton, and throws again
	 * after release().
	 */
	public static synchronized CameraManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("CameraManager.getInstance(Context context, " +
					"CameraPreviewCallback previewCallback, YuvImageCallback imageCallback) should be called first");
		}
		return instance;
	}
	
	public static synchronized CameraManager getInstance(Context context, 
			CameraPreviewCallback previewCallback, PreviewFrameListener frameListener) {
		if (instance == null) {
			instance = new CameraManager(context, previewCallback, frameListener);
		}
		return instance;
	}
	
	private CameraManager(Context context, CameraPreviewCallback previewCallback, PreviewFrameListener frameListener) {
		// Only a UVCPreviewCallback selects the USB backend. Any other callback, including null,
		// yields the infrared backend, which is not given the callback.
		if (previewCallback instanceof CameraPreviewCallback.UVCPreviewCallback) {
			camera = new UvcCameraWrapper(context, previewCallback, frameListener);
		} else {
			camera = new IrCameraWrapper(context, frameListener);
		}
	}
	
	/**
	 * Open the camera
	 */
	protected void openCamera() {
		camera.openCamera();
	}
	
	/**
	 * Close the camera.
	 */
	protected void closeCamera() {
		camera.closeCamera();
	}
	
	/**
	 * Like the other delegates here that have no null check, this must not be called after
	 * release(), because camera is null then.
	 */
	public void setCameraBrightness(int value) {
		camera.setCameraBrightness(value);
	}
	
	public int getCameraBrightness() {
		return camera.getCameraBrightness();
	}
	
	public void openFlashLED(int mode) {
		camera.openFlashLED(mode);
	}
	
	public void closeFlashLED(int mode) {
		if (camera != null)
			camera.closeFlashLED(mode);
	}
			
	public int getCameraRotateAngle() {
		return camera.getCameraRotateAngle();
	}
	
	public int getPreviewHeight() {
		return camera.getPreviewHeight();
	}

	public int getPreviewWidth() {
		return camera.getPreviewWidth();
	}
	
	/**
	 * Make camera capture.
	 */
	public boolean startPreview() {
		if (camera == null)
			return false;
		
		return camera.startPreview();
	}
	
	/**
	 * Stop camera capture.
	 */
	public boolean stopPreview() {
		if (camera == null)
			return false;
		
		return camera.stopPreview();
	}
	
	/**
	 * Release the resources.
	 */
	protected void release() {
		if (camera != null)
			camera.release();
		
		camera = null;
		instance = null;
	}
	
	/**
	 * Reconnect camera
	 */
	protected void reconnect() {
		if (camera != null)
			camera.reconnect();
	}
	
	protected void pause() {
		if (camera != null)
			camera.pause();
	}
	
	public void updateAEandGain(int ae, float gain)
	{
		camera.updateAEandGain(ae, gain);
	}
	
	/**
	 * Get camera object.
	 */
	public BaseCamera getCamera() {
		return camera;
	}
}
