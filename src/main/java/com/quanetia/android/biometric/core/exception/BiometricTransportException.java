package com.quanetia.android.biometric.core.exception;

/**
 * A transport failed: errorCode says which operation, internalErrorCode what the system
 * returned.
 */
public class BiometricTransportException extends Exception {
	private final int errorCode;
	private final int internalErrorCode;

	/**
	 * errorCode comes from a subclass's constant set; internalErrorCode is whatever the platform
	 * call returned, or 0.
	 */
	public BiometricTransportException(int errorCode, int internalErrorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getInternalErrorCode() {
		return internalErrorCode;
	}
}
