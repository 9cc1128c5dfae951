package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;

import java.util.Map;

/**
 * A biometric device: it owns the transport of its type, which gets the device's parameters.
 */
public abstract class BiometricDevice {
	protected Context context;
	protected TransportDevice transportDevice;

	public BiometricDevice(Context context, TransportType transportType, Map<String, Object> parameters) {
		this.context = context;
		// Any transport type, USB or not, falls to the default and gets a USB transport.
		switch (transportType) {
			case USB:
			default:
				transportDevice = new USBTransportDevice(context);
				break;
		}
		// The caller's map itself is set after the transport is built, so the transport's
		// constructor cannot see it.
		transportDevice.parameters = parameters;
	}
}
