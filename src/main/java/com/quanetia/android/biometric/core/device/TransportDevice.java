package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.Map;

/**
 * The link to the devices of one transport type: finds them (init), opens one by its index and
 * exchanges data with it. parameters are the device's settings, such as "param.key.vid" and
 * "param.key.pid" for USB.
 */
public abstract class TransportDevice {
	protected Context context;
	/**
	 * Set by BiometricDevice only after the constructor has run, so read it in init, not in a
	 * subclass constructor.
	 */
	protected Map<String, Object> parameters;

	public TransportDevice(Context context) {
		this.context = context;
	}

	/** Finds the devices the parameters name; returns how many. */
	public abstract int init() throws BiometricTransportException;

	public abstract void open(int deviceIndex) throws BiometricTransportException;

	public abstract void control(int deviceIndex, byte[] data, int dataLength, int timeout) throws BiometricTransportException;

	/**
	 * These are the raw setup fields of a USB control transfer; control takes only a data buffer.
	 */
	public abstract void controlEx(int deviceIndex, int requestType, int request, int value, int index, byte[] buffer,
	                               int length, int timeout) throws BiometricTransportException;

	/** Returns the count read, 0 when nothing came. */
	public abstract int read(int deviceIndex, byte[] response, int responseLength, int timeout) throws BiometricTransportException;

	public abstract void write(int deviceIndex, byte[] data, int dataLength, int timeout) throws BiometricTransportException;

	public abstract void close(int deviceIndex) throws BiometricTransportException;

	public abstract void free(int deviceIndex) throws BiometricTransportException;

	/**
	 * Takes no index, so it applies to the whole transport, unlike close and free.
	 */
	public abstract void destroy();

	public abstract TransportType getType();

	/** True after many control transfers in a row have failed. */
	public abstract boolean isConnectExcepted();

	/** What a native library transfers through. */
	public abstract Object getConnectionService();

	public abstract void setCtlRetryFlag(boolean retry);

	public abstract String getSerialNumber(int deviceIndex);

	public abstract boolean SetConfigUsb(int deviceIndex, int baudRate);
}
