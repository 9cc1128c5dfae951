package com.quanetia.android.biometric.core.device;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes biometric devices by class name and keeps the latest of each, to be found again by that
 * name.
 */
public class BiometricFactory {
	/**
	 * Keyed by class name. A new device of the same class replaces the old one in the map, and the
	 * old one is not closed here.
	 */
	private static final Map<String, BiometricDevice> devices = new HashMap<>();

	/** The device made with its (Context, TransportType, Map) constructor; null if it cannot be. */
	protected static synchronized BiometricDevice createBiometricDevice(String className, Context context,
	                                                                   TransportType transportType,
	                                                                   Map<String, Object> deviceInfo) {
		try {
			BiometricDevice device = (BiometricDevice) Class.forName(className)
					.getConstructor(Context.class, TransportType.class, Map.class)
					.newInstance(context, transportType, deviceInfo);
			devices.put(className, device);
			return device;
		} catch (ReflectiveOperationException | ClassCastException e) {
			return null;
		}
	}

	/** The device last made of that class name, or null. */
	protected static synchronized BiometricDevice getExistingBiometricDevice(String deviceID) {
		// deviceID must be the class name that was given at creation.
		return devices.get(deviceID);
	}
}
