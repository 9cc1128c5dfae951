/*
 * Turns each USB transport failure into a BiometricTransportException through one static factory
 * per operation. Each factory fixes one negative errorCode and a message. The factories that take
 * ret pass that system return on as internalErrorCode, while the device lookup, open, open-state
 * and buffer checks pass 0.
 */
package com.quanetia.android.biometric.core.device.usb.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/** A USB transport failure; one factory an operation. */
public class USBTransportException extends BiometricTransportException {
	/**
	 * Codes run from -1 to -9 and no two are equal, so getErrorCode() alone tells which factory
	 * built the exception.
	 */
	public static final int INIT_FAILED = -1, OPEN_INVALID = -2, OPEN_FAILED = -3, OPERATE_INVALID = -4,
			INVALID_BUFFER = -5, CONTROL_FAILED = -6, WRITE_FAILED = -7, CLOSE_FAILED = -8, FREE_FAILED = -9;

	public USBTransportException(int errorCode, int internalErrorCode, String message) {
		super(errorCode, internalErrorCode, message);
	}

	public static USBTransportException initUSBDeviceFailed() {
		return new USBTransportException(INIT_FAILED, 0, "No USB device with the given VID and PID");
	}

	public static USBTransportException openInvaliedUSBDevice() {
		return new USBTransportException(OPEN_INVALID, 0, "No such USB device index");
	}

	public static USBTransportException openUSBDeviceFailed() {
		return new USBTransportException(OPEN_FAILED, 0, "Cannot open the USB device");
	}

	public static USBTransportException operateInvalidUSBDevice() {
		return new USBTransportException(OPERATE_INVALID, 0, "The USB device is not open");
	}

	public static USBTransportException invalidBufferLength() {
		return new USBTransportException(INVALID_BUFFER, 0, "The buffer is shorter than the length");
	}

	/**
	 * ret is passed on as it came, so a caller gets both the failed step (-6 here) and the
	 * system's own return from getInternalErrorCode().
	 */
	public static USBTransportException controlUSBDeviceFailed(int ret) {
		return new USBTransportException(CONTROL_FAILED, ret, "USB control transfer failed");
	}

	public static USBTransportException writeUSBDeviceFailed(int ret) {
		return new USBTransportException(WRITE_FAILED, ret, "USB write failed");
	}

	public static USBTransportException closeUSBTransportException(int ret) {
		return new USBTransportException(CLOSE_FAILED, ret, "USB close failed");
	}

	public static USBTransportException freeUSBDeviceFailed(int ret) {
		return new USBTransportException(FREE_FAILED, ret, "USB free failed");
	}
}
