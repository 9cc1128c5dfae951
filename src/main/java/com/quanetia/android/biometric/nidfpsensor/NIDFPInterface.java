package com.quanetia.android.biometric.nidfpsensor;

import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;

/** Opening, closing and destroying a fingerprint sensor. */
public interface NIDFPInterface {
	void open(int port) throws NIDFPException;

	void close(int port) throws NIDFPException;

	/**
	 * Unlike open and close, destroy declares no checked exception.
	 */
	void destroy();
}
