package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * NIDFPSensor Factory
 *
 */
public class NIDFPFactory extends BiometricFactory {
	
	/**
	 * Create one NIDFPSensor
	 * @param appContext
	 * @param transType
	 * @param deviceInfo
	 * @return
	 */
	public static NIDFPSensor createNIDFPSensor(Context appContext, TransportType transType, Map<String, Object> deviceInfo) {
		// The canonical class name selects the device type. The cast assumes the created device is
		// an NIDFPSensor.
		return (NIDFPSensor)createBiometricDevice(NIDFPSensor.class.getCanonicalName(), appContext, transType, deviceInfo);
	}
	
	/**
	 * Get NIDFPSensor instance
	 * @param deviceID
	 * @return
	 */
	public static NIDFPSensor getExistingNIDFPSensor(String deviceID) {
		// A null lookup result passes through the cast as null. A device of another type makes the
		// cast throw.
		return (NIDFPSensor)getExistingBiometricDevice(deviceID);
	}
}
