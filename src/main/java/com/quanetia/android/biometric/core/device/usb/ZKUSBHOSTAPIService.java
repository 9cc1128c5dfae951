package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * The connection and bulk endpoints of the open USB device, for the capture library to transfer
 * through.
 */
public class ZKUSBHOSTAPIService {
	/**
	 * All three fields stay null until their setters run. The in endpoint carries device-to-host
	 * bulk reads, and the out endpoint carries host-to-device writes.
	 */
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private UsbDeviceConnection connection;

	public void setInEndpoint(UsbEndpoint endpoint) {
		inEndpoint = endpoint;
	}

	public void setOutEndpoint(UsbEndpoint endpoint) {
		outEndpoint = endpoint;
	}

	/**
	 * The connection is stored as given and never opened or closed here.
	 */
	public void setUSBDevConn(UsbDeviceConnection connection) {
		this.connection = connection;
	}

	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	public UsbDeviceConnection getUSBDevConn() {
		return connection;
	}
}
