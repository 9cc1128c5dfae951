package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.IDFPRCap;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;
import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.IDFprService;

import java.util.Map;

/**
 * NIDFPSensor device、normal use and finger vein device
 *
 */
public class NIDFPSensor extends BiometricDevice implements NIDFPInterface {
	/**
	 * parameter : the width of fingerprint image and finger vein image
	 */
	public static final int PARAM_CODE_IMG_WIDTH = 0x01;
	/**
	 * parameter : the height of fingerprint image and finger vein image
	 */
	public static final int PARAM_CODE_IMG_HEIGHT = 0x02;
	/**
	 * parameter : the mode for capture image
	 */
	public static final int PARAM_CODE_CAPTURE_MODE = 0x05;

	// This is a custom value for PARAM_CODE_CAPTURE_MODE, Once the parameter is
	// set,
	// device will stop capture until detect that the finger has been placed.
	// When the
	// device detects that a finger has been captured completely, it can then
	// put the
	// original data into the memory, then calls the corresponding call back. At
	// this time, the
	// user gets the image of captured and compares the templates directly.
	public static final int PARAM_CODE_DETECT_FLAG = 0x00002711;
	// This is a custom value for PARAM_CODE_CAPTURE_MODE，The parameter you cannot set it directly
	public static final int PARAM_CODE_DETECT_STATUS = 0x00002712;

	/**
	 * version of NIDFPSensor
	 */
	static final String NIDFPSensorVersion = "2.0.2\t20171207";

	/**
	 * Serializes open, close, destroy, capture and matching on this sensor.
	 */
	protected Object deviceLock = new Object();
	private int fpImgWidth = 0;
	private int fpImgHeight = 0;
	private int veinImgWidth = 0;
	private int veinImgHeight = 0;

	/**
	 * 0 means no device is open; every native call checks this first.
	 */
	private long mHandle = 0;

	private int mExceptStatus = 0;

	private ZKUSBHOSTAPIService mZKUSBHostAPIService = null;

	private boolean isEncryptFirmware = false;
	private ZKFPCallBack zkfpCallBack = null;
	private EncryptedZKFPCallBack encryptedZkfpCallBack = null;

	public NIDFPSensor(Context context, TransportType transportType,
			Map<String, Object> param) {
		super(context, transportType, param);
	}

	/**
	 * Answers the algorithm library's sensor checks through the sensor's current handle.
	 */
	class ZKFPCallBack implements FingerprintService.CBInterface {
		long mHandle = 0;

		ZKFPCallBack(long mHandle) {
			this.mHandle = mHandle;
		}

		@Override
		public int CheckSensor(int type) {
			int ret = IDFPRCap.checkSensor(NIDFPSensor.this.mHandle, type);
			LogHelper.i("CheckSensor code:" + type + ",ret:" + ret);
			return ret;
		}
	}

	class EncryptedZKFPCallBack implements IDFprService.CBInterface {
		long mHandle = 0;

		EncryptedZKFPCallBack(long mHandle) {
			this.mHandle = mHandle;
		}

		@Override
		public int CheckSensor(int type) {
			return IDFPRCap.checkSensor(NIDFPSensor.this.mHandle, type);
		}
	}

	/**
	 * encrypted the return algorithm .
	 * @param isEncryptFirmware : true : encrypted , false : unencrypted. default to be unencrypted.
	 */
	public void setEncryptFirmware(boolean isEncryptFirmware) {
		// The mode can change only while no device is open. Otherwise the call is ignored, so the
		// callback registered in open matches the mode.
		if(0 == mHandle) {
			this.isEncryptFirmware = isEncryptFirmware;
		}
	}

	/**
	 * @param port
	 * @throws NIDFPException
	 */
	@Override
	public void open(int port) throws NIDFPException {
		synchronized (deviceLock) {
			try {
				// Clears any previous exception status on each open.
				mExceptStatus = 0;
				this.transportDevice.init();
				this.transportDevice.open(port);
				mZKUSBHostAPIService = 
						(ZKUSBHOSTAPIService)transportDevice.getConnectionService();
				mHandle = IDFPRCap.openDevice(mZKUSBHostAPIService);
				// Closes the transport before throwing so a failed native open does not leave the
				// port open.
				if (0 == mHandle) {
					this.transportDevice.close(port);
					throw NIDFPException.openNIDFPSensorFailed(0);
				}
				// Read once per open. ImageMatch uses these to size-check image1. The vein
				// dimensions are never set here and stay 0.
				this.fpImgWidth = getParameter(0, PARAM_CODE_IMG_WIDTH);
				this.fpImgHeight = getParameter(0, PARAM_CODE_IMG_HEIGHT);
				System.out.println("fingerprint width=" + this.fpImgWidth + ",height=" + this.fpImgHeight
						+ "\r\nvein width=" + this.veinImgWidth + ",height=" + this.veinImgHeight);
				//是否是加密算法
				if (this.isEncryptFirmware) {
					// Registered only once, until destroy clears it; it checks through the handle of
					// the current open, also after close and reopen.
					if(encryptedZkfpCallBack == null) {
						encryptedZkfpCallBack = new EncryptedZKFPCallBack(mHandle);
						IDFprService.SetCallBack(encryptedZkfpCallBack);
					}
				} else {
					if(zkfpCallBack == null) {
						zkfpCallBack = new ZKFPCallBack(mHandle);
						FingerprintService.SetCallBack(zkfpCallBack);
					}
				}
			} catch (BiometricTransportException ex) {
				LogHelper.e("Open fingerprint sensor " + port
						+ " failed!Reason: " + ex.getMessage()
						+ "Internal error code: " + ex.getErrorCode());
				throw NIDFPException.openNIDFPSensorFailed(ex
						.getInternalErrorCode());
			}
		}
	}

	/**
	 * Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
	 */
	public static byte[] intToByteArray(int a) {
	    return new byte[] {
	        (byte) (a & 0xFF),
	        (byte) ((a >> 8) & 0xFF),
	        (byte) ((a >> 16) & 0xFF),
	        (byte) ((a >> 24) & 0xFF)
	    };
	}
	/**
	 * Inverse of intToByteArray. b needs at least 4 bytes, and each byte is masked so its sign
	 * does not spread into higher bytes.
	 */
	public static int byteArrayToInt(byte[] b) {
	    return b[0] & 0xFF |
	            (b[1] << 8) & 0xFF00 |
	            (b[2] << 16) & 0xFF0000 |
	            (b[3] << 24) & 0xFF000000 ;
	}
	/**
	 * SetParameter 设置 IDFPRCap 类参数 paramValue
	 * 
	 * @param type
	 * @param cmd
	 * @param paramValue
	 */
	public void setParameter(int type, int cmd, int paramValue) {
		// Ignored silently when not open; type is not used.
		if (0 == mHandle) {
			return;
		}
		byte[] paramValue_Byte = intToByteArray(paramValue);
		IDFPRCap.setParameter(mHandle, cmd, paramValue_Byte, paramValue_Byte.length);
	}

	/**
	 * GetParameter 获取IDFPRCap 类参数 paramValue
	 * 
	 * @param type
	 * @param cmd
	 * @return int
	 */
	public int getParameter(int type, int cmd) {
		if (0 == mHandle) {
			return 0;
		}
		// The native call receives the buffer size in cbParamValue[0]. The 4 bytes are decoded
		// little-endian.
		int len = 4;
		byte[] paramValue = new byte[len];
		int[] cbParamValue = new int[1];
		cbParamValue[0] = len;
		IDFPRCap.getParameter(mHandle, cmd, paramValue, cbParamValue);
		return byteArrayToInt(paramValue);
	}

	/**
	 * this is used to close the sensors after using
	 * @param port
	 * @throws NIDFPException
	 */
	@Override
	public void close(int port) throws NIDFPException {
		synchronized (deviceLock) {
			try {
				// Native close runs only if open, but the transport is always closed and freed.
				if (0 != mHandle) {
					IDFPRCap.closeDevice(mHandle);
					mHandle = 0;
				}
				this.transportDevice.close(port);
				this.transportDevice.free(port);
			} catch (BiometricTransportException ex) {
				LogHelper.e("Close fingerprint sensor " + port
						+ " failed!Reason: " + ex.getMessage()
						+ "Internal error code: " + ex.getErrorCode());
				throw NIDFPException.closeNIDFPSensorFailed(ex
						.getInternalErrorCode());
			}
		}
	}

	/**
	 * destroy fingerprint sensor
	 */
	@Override
	public void destroy() {
		synchronized (deviceLock) {
			// Resets only the callback for the current mode.
			if (this.isEncryptFirmware) {
				if(encryptedZkfpCallBack != null) {
					IDFprService.ResetCallBack(encryptedZkfpCallBack);
					encryptedZkfpCallBack = null;
				}
			} else {
				if(zkfpCallBack != null) {
					FingerprintService.ResetCallBack(zkfpCallBack);
					zkfpCallBack = null;
				}
			}
			this.transportDevice.destroy();
		}
	}

	/**
	 * getExceptStatus returns the status of exception
	 */
	public int getExceptStatus() {
		return this.mExceptStatus;
	}
	/**
	 * get fingerprint raw data point
	 * @param scanType
	 * @param fpRawDataPoint
	 */
	public void GetFPRawData(int scanType, byte[] fpRawDataPoint) throws NIDFPException {
		synchronized (deviceLock) {
			if (0 == mHandle) {
				throw NIDFPException.openNIDFPSensorFailed(0);
			}
			// The buffer length tells the native side how much it may fill. A return of 0 or less
			// is treated as failure.
			int ret = IDFPRCap.capture(mHandle, fpRawDataPoint, fpRawDataPoint.length);
			if(ret <= 0) {
				throw NIDFPException.CaptureFail(ret);
			}
		}
	}

	/**
	 * get quality score for image and template
	 * @param Image
	 * @param Featuretemplate
	 * @return
	 */
	public int getQualityScore(byte[] Image, byte[] Featuretemplate) {
		synchronized (deviceLock) {
			return this.isEncryptFirmware ? IDFprService.FP_GetQualityScore(Image, Featuretemplate)
					: FingerprintService.FP_GetQualityScore(Image, Featuretemplate);
		}
	}

	/**
	 * verify images
	 * @param scanType
	 * @param image1	The first image
	 * @param image2    The second image
	 * @return match score, 0 if the sensor is not open or the input is invalid
	 */
	public float ImageMatch(int scanType, byte[] image1, byte[] image2) {
		synchronized (deviceLock) {
			if (0 == mHandle) {
				return 0;
			}
			if ((image1 == null || image2 == null)) {
				return 0;
			}
			// image1 must hold a full image; for example, 300×400 needs 120000 bytes. image2 must
			// hold at least 512 bytes.
			if (image1.length < (fpImgWidth * fpImgHeight)
					|| image2.length < (512)) {
				return 0;
			}
			int ret = 0;
			float[] fMatchScore = new float[1];
			fMatchScore[0] = 0;
			// The return code is only logged. Callers see 0 for both no match and rejected input.
			ret = this.isEncryptFirmware ? IDFprService.FP_ImageMatch(image1, image2, fMatchScore)
					: FingerprintService.FP_ImageMatch(image1, image2, fMatchScore);
			float fscore = fMatchScore[0];
			LogHelper.i("FP_ImageMatch ret=" + ret + ",score=" + fscore);
			return fscore;
		}
	}


	public int getFpImgWidth() {
		return fpImgWidth;
	}

	public int getFpImgHeight() {
		return fpImgHeight;
	}

	public static String version() {
		return NIDFPSensorVersion;
	}



}
