package com.quanetia.android.biometric.core.device;

/** How a biometric device is attached. */
public enum TransportType {
	/**
	 * USB is the only transport, so any switch over this enum has exactly one case.
	 */
	USB
}
