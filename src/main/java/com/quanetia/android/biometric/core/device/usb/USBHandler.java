package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

/**
 * ClassName: USBHandler
 */
class USBHandler {
	private Context context = null;
	private static UsbManager usbManager = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	/**
	 * Cached map from the last getUSBDeviceList call; shared by every handler and cleared only by
	 * reset.
	 */
	private static Map<String, UsbDevice> usbDeviceList = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	/**
	 * Shared by all handlers: the overloads without a device index in USBTransportDevice read it,
	 * so the last device opened becomes the target of those calls.
	 */
	private static int currentDeviceIndex = -1;// default to -1
	private String strSerialNumber = "";

	private final static int DEFAULT_DEVICE_INDEX = -1;

	/** Class is for standard requests */
	protected static final int USB_TYPE_STANDARD = (0x00 << 5);
	/** Class is class specific */
	protected static final int USB_TYPE_CLASS = (0x01 << 5);
	/** Class is vendor specific */
	protected static final int USB_TYPE_VENDOR = (0x02 << 5);
	/** Class is reserved */
	protected static final int USB_TYPE_RESERVED = (0x03 << 5);

	/** Recipient is device */
	protected static final int USB_RECIP_DEVICE = 0x00;
	/** Recipient is interface */
	protected static final int USB_RECIP_INTERFACE = 0x01;
	/** Recipient is endpoint */
	protected static final int USB_RECIP_ENDPOINT = 0x02;
	/** Recipient is other */
	protected static final int USB_RECIP_OTHER = 0x03;

	/**
	 * @Description Constructor
	 * @param context
	 */
	public USBHandler(Context context) {
		this.context = context;
	}
	
	/**
	 * @Description reset for once
	 */
	public static void reset(){
		// Clears the static caches so the next getUsbManager or getUSBDeviceList call fetches
		// fresh ones from the Context it is given.
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		
		usbDeviceList = null;  
		
		usbManager = null;
	}

	/**
	 * @return the current device index
	 */
	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	/**
	 * @param currentDeviceIndex
	 */
	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBHandler.currentDeviceIndex = currentDeviceIndex;
	}

	/**
	 * @Description get UsbManager from Context
	 * @param context
	 * @return UsbManager
	 */
	public static UsbManager getUsbManager(Context context) {
		if (null == usbManager) {
			// Only the first Context passed is used; later contexts are ignored until reset() is
			// called.
			usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		}
		return usbManager;
	}

	/**
	 * @Description get USBDeviceList from Context
	 * @param context
	 * @return USBDeviceList
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if (null != getUsbManager(context)) {
			// The device list is fetched again on every call, so a newly attached device shows up,
			// but the cached manager is reused.
			usbDeviceList = usbManager.getDeviceList();
		} else {
			LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}
		// Returns null when no manager was obtained and no earlier list was cached.
		return usbDeviceList;
	}

	/**
	 * @return the usbDeviceConnection
	 */
	public UsbDeviceConnection getUsbDeviceConnection() {
		return usbDeviceConnection;
	}

	/**
	 * @param usbDeviceConnection
	 *            the usbDeviceConnection to set
	 */
	public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
		this.usbDeviceConnection = usbDeviceConnection;
	}

	/**
	 * @return the inEndpoint
	 */
	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	/**
	 * @param inEndpoint
	 *            the inEndpoint to set
	 */
	public void setInEndpoint(UsbEndpoint inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	/**
	 * @return the outEndpoint
	 */
	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	/**
	 * @param outEndpoint
	 *            the outEndpoint to set
	 */
	public void setOutEndpoint(UsbEndpoint outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	/**
	 * @param strSerialNumber
	 *            the strSerialNumber to set
	 */
	public void setStrSerialNumber(String strSerialNumber) {
		// Null is ignored, so the serial number stays "" or keeps its last value and callers never
		// get null.
		if (strSerialNumber != null) {
			this.strSerialNumber = strSerialNumber;
		}
	}

	/**
	 * @return the strSerialNumber
	 */
	public String getStrSerialNumber() {
		return strSerialNumber;
	}

	/**
	 * @Description control for usb
	 * @param requestType
	 * @param request
	 * @param value
	 * @param index
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return
	 */
	public int control(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout) {
		// Throws NullPointerException if no connection was set; no guard here unlike read and
		// write.
		return usbDeviceConnection.controlTransfer(requestType,
				request, value, index, buffer, length, timeout);
	}

	/**
	 * @Description control for usb
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return
	 */
	public int control(byte[] buffer, int length, int timeout) {
		// 0x40 is host-to-device, vendor type, device recipient (USB_TYPE_VENDOR |
		// USB_RECIP_DEVICE), sent with request 0xFA and value and index 0.
		return control(0x40, 0xFA, 0, 0, buffer, length, timeout);
	}

	/**
	 * @Description read for usb
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return
	 */
	public int read(byte[] buffer, int length, int timeout) {
		if(null == inEndpoint){
			// -1 matches the failure value of bulkTransfer, so callers treat a missing endpoint
			// like a timeout.
			return -1;
		}
		return usbDeviceConnection.bulkTransfer(
				inEndpoint, buffer, length, timeout);
	}

	/**
	 * @Description write for usb
	 * @param buffer
	 * @param length
	 * @param timeout
	 * @return
	 */
	public int write(byte[] buffer, int length, int timeout) {
		if (null == outEndpoint) {
			return -1;
		}
		return usbDeviceConnection.bulkTransfer(
				outEndpoint, buffer, length, timeout);
	}

	/**
	 * @Description close for usb device
	 */
	public void close() {
		// Throws NullPointerException if no connection was ever set.
		usbDeviceConnection.close();
	}

}
