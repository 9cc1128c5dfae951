/*
 * Fingerprint sensor failures, with one factory per operation, each fixing a negative code and a
 * message.
 */
package com.quanetia.android.biometric.nidfpsensor.exception;

/** A fingerprint sensor operation failed: errorCode says which, internalErrorCode why. */
public class NIDFPException extends Exception {
	public static final int OPEN_FAILED = -1, CLOSE_FAILED = -2, CAPTURE_FAILED = -3;

	/**
	 * Both codes are kept only in the message text, so callers get them back from getMessage();
	 * for example, openNIDFPSensorFailed(5) gives "Open fingerprint sensor failed (-1, 5)".
	 */
	public NIDFPException(int errorCode, int internalErrorCode, String message) {
		super(message + " (" + errorCode + ", " + internalErrorCode + ")");
	}

	public static NIDFPException openNIDFPSensorFailed(int internal) {
		return new NIDFPException(OPEN_FAILED, internal, "Open fingerprint sensor failed");
	}

	public static NIDFPException closeNIDFPSensorFailed(int internal) {
		return new NIDFPException(CLOSE_FAILED, internal, "Close fingerprint sensor failed");
	}

	public static NIDFPException CaptureFail(int internal) {
		return new NIDFPException(CAPTURE_FAILED, internal, "Capture failed");
	}
}
