/*
 * Drives a built-in Android camera for infrared capture through the legacy Camera API, with
 * per-device handling of the IR lamp, exposure and gain. Preview frames pass from the camera to a
 * CameraPreviewForwarder, which is built with this wrapper. The preview is sent to an offscreen
 * SurfaceTexture, so no on-screen view is needed. openCamera reads the last exposure and gain from
 * the shared DnSmpDetect singleton and applies them, and updateAEandGain writes them back there,
 * so the values survive a close and reopen. startPreview opens the camera lazily, and the
 * previewing flag makes repeated starts and stops harmless.
 */
package com.belvaria.scanner.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.belvaria.ia.capture.DnSmpDetect;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.irisalgo.util.FileUtil;
import com.belvaria.scanner.control.InfraredLedController;
import com.belvaria.scanner.device.BaseCamera;
import com.belvaria.scanner.listener.PreviewFrameListener;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * {@link BaseCamera} implementation wrapper for cameras
 *
 */
final class IrCameraWrapper extends BaseCamera {
	
	private Camera camera;
	private EnumDeviceType deviceType;
	private Context context;
	private SurfaceTexture surfaceTexture;
	private Camera.PreviewCallback previewCallback;
	PreviewFrameListener frameListener;
	private boolean previewing;
	private int cameraId;
	
	/**
	 * Both stay -1 until updateAEandGain runs, which openCamera always calls.
	 */
	private int ae = -1;
	private float gain = -1;
	
	public IrCameraWrapper(Context context, PreviewFrameListener frameListener) {
		previewCallback = new CameraPreviewForwarder(this);
		this.context = context;
		this.frameListener = frameListener;
		// This texture is only the preview target set in updateCameraParameters, so preview can
		// run without a visible view.
		surfaceTexture = new SurfaceTexture(0);
		deviceType = EnumDeviceType.getCurrentDevice();
		cameraId = deviceType.getCameraId();
	}

	public final void openCamera() {
		// Re-read on every open because updateCameraParameters refreshes deviceType from the
		// current device.
		cameraId = deviceType.getCameraId();

		if (camera == null) {
			try {
				// These two devices need CameraSwitchUtil to switch to the iris camera before the
				// public Camera.open. All other devices go through the declared Camera(int)
				// constructor, reached by reflection.
				if (EnumDeviceType.isSpecificDevice(EnumDeviceType.MT_MT_TDI_4G) || EnumDeviceType.isSpecificDevice(EnumDeviceType.HCTX_LS_5512)) {
					CameraSwitchUtil.switchIrisCamera();					
					camera = Camera.open(cameraId);
				} else {
					final Class<?> cameraClass = Class.forName("android.hardware.Camera");
					final Constructor<?> cameraConstructor = cameraClass.getDeclaredConstructor(int.class);
					cameraConstructor.setAccessible(true);
					camera = (Camera) cameraConstructor.newInstance(cameraId);
				}
				
			} catch (Exception e) {
				// Any failure is only logged and leaves camera null, so startPreview later returns
				// false.
				Log.d("iris_info_d", "IRCamera openCamera error :" + e.getMessage());
			}
		}

		// Runs even when opening failed: the values are still stored and the GM_12E device-file
		// writes still happen, while the parameter paths return early on a null camera.
		updateAEandGain(DnSmpDetect.getInstance().lastAE, DnSmpDetect.getInstance().lastGain);
		updateCameraParameters();
		Log.d("iris_info_v", "IRCameraWrapper openCamera mCameraID:" + cameraId + ", device:" + deviceType.getModelName() + ", ae:" + DnSmpDetect.getInstance().lastAE + ", gain:" + DnSmpDetect.getInstance().lastGain + ", mIRCamera:" + camera);
	}
	
	public final void closeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			previewing = false;
		}
	}
	
	public final boolean startPreview() {
		super.startPreview();
		// A second start while previewing does nothing and still returns true.
		if (!previewing) {
			if (camera == null) {
				openCamera();
			}
			if (camera != null) {
				camera.setPreviewCallback(previewCallback);
				camera.startPreview();
				previewing = true;
			} else {
				Toast.makeText(context, "Fail to connect to camera service", 
						Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}
	
	public final boolean stopPreview() {
		super.stopPreview();
		// Stopping while not previewing does nothing and still returns true; the preview callback
		// is cleared so no frames arrive after the stop.
		if (previewing) {
			previewing = false;
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
			}
		}
		return true;
	}
	
	public final void openFlashLED(int mode) {
		// The Jiaotu_tc and msm8916_64/E601 branches do not return. After their own lamp switch
		// they also fall through to the generic torch block at the end.
		if(EnumDeviceType.isSpecificDevice(EnumDeviceType.Jiaotu_tc)){
			InfraredLedController.setInfraredLedOn();
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.msm8916_64) || EnumDeviceType.isSpecificDevice(EnumDeviceType.E601)){
		    Intent intent = new Intent("com.sim.cit.irled_switch");
	        intent.putExtra("irled_switch", "on");
	        context.sendBroadcast(intent);
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.HCTX_LS_5512)) {
			 if (camera == null)
			        return;
			        
			 Camera.Parameters parameters = camera.getParameters();
			 // setFlashMode is called twice, so only the torch value reaches setParameters; torch
			 // mode keeps the lamp lit for as long as it is set.
			 parameters.setFlashMode("on");
			 parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			 camera.setParameters(parameters);
			 
			 return;
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.MT_MT_TDI_4G)){
			if (camera == null)
		        return;
		    Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode("on");
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(parameters);
			return;
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.TB_TPS900)) {
			if (camera == null)
		        return;
		    Camera.Parameters parameters = camera.getParameters();
		    camera.setParameters(parameters);
		    return;
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.LONGKE1)) {
			if (camera != null) {
		        Camera.Parameters parameters = camera.getParameters();
		        parameters.setFlashMode("on");
		        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		        // LONGKE1 also sets the vendor analog-gain key to 50 in the same parameter update
		        // as the torch.
		        parameters.set("analog-gain", 50);
		        camera.setParameters(parameters);
		     }
		     return;
		}

		if (camera != null) {
	        Camera.Parameters parameters = camera.getParameters();
	        parameters.setFlashMode("on");
	        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	        camera.setParameters(parameters);
	     }
	}
	
	public final void closeFlashLED(int mode) {
		// Every special branch here returns, so only devices not listed reach the generic
		// flash-off at the end; JiaWeiA780 and DHHT_UVC skip switching the lamp off entirely.
		if(EnumDeviceType.isSpecificDevice(EnumDeviceType.JiaWeiA780)||EnumDeviceType.isSpecificDevice(EnumDeviceType.DHHT_UVC)){
			return;
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.Jiaotu_tc)){
			InfraredLedController.setInfraredLedOff();
			return;
		}else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.msm8916_64)|| EnumDeviceType.isSpecificDevice(EnumDeviceType.E601)) {
		    Intent intent = new Intent("com.sim.cit.irled_switch");
	        intent.putExtra("irled_switch", "off");
	        context.sendBroadcast(intent);
	        return;
		}else if(EnumDeviceType.isSpecificDevice(EnumDeviceType.YMCX_SP9832A)){
			InfraredLedController.closeFlashMode("/sys/bus/platform/drivers/gpio_ctrl/flash_mode");
			return;
		}else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.GM_12E)) {
			String fileName = "/dev/iris_led";
			int ONOFF = 0;
			FileUtil.writeIntParamToFile(ONOFF, fileName);
			return;
		}
        if (camera != null) {
	        Camera.Parameters parameters = camera.getParameters();
	        parameters.setFlashMode("off");
	        camera.setParameters(parameters);
	     }
	}

	public final int getAE() {
		return ae;
	}

	public final float getGain() {
		return gain;
	}

	/**
	 * Stores the pair both here and in DnSmpDetect's lastAE and lastGain, which openCamera reads
	 * back. It then applies the pair by device: GM_12E writes to device nodes, a listed group sets
	 * the vendor shutter-speed and analog-gain parameters, and HCTX_LS_5512 does the same inside a
	 * try block. Gain is truncated to int, so 3.8 becomes 3. Other devices only store the values.
	 */
	public final void updateAEandGain(int ae, float gain) {
		this.ae = ae;
		DnSmpDetect.getInstance().lastAE = ae;
		this.gain = gain;
		DnSmpDetect.getInstance().lastGain = gain;
		String fileName;
		if (EnumDeviceType.isSpecificDevice(EnumDeviceType.GM_12E)) {			
			fileName = "/dev/iris_shutter";
			FileUtil.writeIntParamToFile(ae, fileName);
			
			fileName = "/dev/iris_gain";
			FileUtil.writeIntParamToFile((int) gain, fileName);
		}else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70)
				|| EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C71)
				|| EnumDeviceType.isSpecificDevice(EnumDeviceType.FST_FJDEV048)
				|| EnumDeviceType.isSpecificDevice(EnumDeviceType.TB_TPS900)
				|| EnumDeviceType.isSpecificDevice(EnumDeviceType.MT_MT_TDI_4G)
				|| EnumDeviceType.isSpecificDevice(EnumDeviceType.LONGKE1)
				) {
			 // A null camera returns before the log line below, though the values were already
			 // stored.
			 if (camera == null)
			        return;
			        
				Camera.Parameters parameters = camera.getParameters(); 
				parameters.set("shutter-speed", ae);
				parameters.set("analog-gain", (int)gain);
				camera.setParameters(parameters);
		} else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.HCTX_LS_5512)){			 		
			 if (camera == null)
			    return;
			        	        
			 Camera.Parameters parameters = camera.getParameters();
			 // Camera.setParameters throws a RuntimeException when the driver rejects a value.
			 // Here it is printed instead of reaching the caller.
			 try {
				 parameters.set("shutter-speed", ae);
			 	 parameters.set("analog-gain", (int) gain) ;
			     camera.setParameters(parameters);
			 } catch(Exception e) {
			 	e.printStackTrace();
			 }
		}

		Log.v("iris_verbose", "class_IRCameraWrapper, method_updateAEandGain ae:" + ae + ", gain:" + gain);
	}
	
	public final void release() {
		super.release();
		frameListener = null;
		previewCallback = null;
		surfaceTexture = null;
	}

	public final void setCameraBrightness(int value) {
		if (camera == null) {
			return ;
		} 
		
		// Restricting the exposure range.
		Camera.Parameters param = camera.getParameters();
		int maxEV = param.getMaxExposureCompensation();
		int minEV = param.getMinExposureCompensation();
		if (value < minEV) {
			value = minEV;
		} else if (value > maxEV) {
			value = maxEV;
		}
		
		param.setExposureCompensation(value);
		camera.setParameters(param);
	}

	public final int getCameraBrightness() {
		// Needs an open camera; unlike setCameraBrightness, this has no null check.
		return camera.getParameters().getExposureCompensation();
	}

	public final int getPreviewHeight() {
		// Sizes come from the device type, not from the camera, and are 0 when no device type is
		// set.
		if (deviceType != null) {
			return deviceType.getPreviewHeight();
		}
		return 0;
	}

	public final int getPreviewWidth() {
		if (deviceType != null) {
			return deviceType.getPreviewWidth();
		}
		return 0;
	}
	
	/**
	 * Called from openCamera and returns early when no camera object exists. It refreshes
	 * deviceType, logs the supported picture sizes, and sets the preview size from the device type
	 * plus per-device extras. It applies these parameters first and only then attaches the
	 * offscreen texture.
	 */
	private void updateCameraParameters() {
		if (camera == null)
			return;
		deviceType = EnumDeviceType.getCurrentDevice();
		Log.d("iris_info_v", "IRCameraWrapper updateCameraParameters device:" + deviceType.getModelName() + ", width:" + deviceType.getPreviewWidth());
		Camera.Parameters cameraParameter;
		cameraParameter = camera.getParameters();
		
		List<Camera.Size> sizes = cameraParameter.getSupportedPictureSizes();
		for (int i = 0; i < sizes.size(); i++) {
			Camera.Size tmpSize = sizes.get(i);
			Log.d("iris_device", "IRCameraWrapper updateCameraParameters getSupportedPictureSizes width:" + tmpSize.width + ", height:" + tmpSize.height);
		}
		
		cameraParameter.setPreviewSize(deviceType.getPreviewWidth(), deviceType.getPreviewHeight());
		
		if (EnumDeviceType.isSpecificDevice(EnumDeviceType.VIVO_X9)) {
			cameraParameter.setPictureSize(3264, 2448);//X9
		}
		if (EnumDeviceType.isSpecificDevice(EnumDeviceType.GM_12E)) {
			cameraParameter.set("orientation", "portrait");
		}
		camera.setParameters(cameraParameter);
		// setPreviewTexture declares IOException; a failure is printed, and preview then has no
		// texture target.
		try {			
			camera.setPreviewTexture(surfaceTexture);
		} catch(Exception exception) {
			exception.printStackTrace();
		}	
	}
	
	public final void reconnect()
	{
		super.reconnect();
	}
	
	public final void pause()
	{
		super.pause();
	}
	
	/**
	 * Returns the raw android.hardware.Camera, or null when it is closed or opening failed.
	 */
	public final Object getCamera()
	{
		return camera;
	}

}
