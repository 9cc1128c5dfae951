/*
 * Finds attached USB devices whose vendor and product ids equal the configured ones, opens them by
 * position, and moves bytes to and from each one through a USBHandler that owns its connection and
 * bulk endpoints. init must run first: it closes earlier handlers, rebuilds the list of matches
 * and returns how many there are. open(i) then connects the i-th match and inserts its handler at
 * position i of a second list, which control, read, write, close, free and getSerialNumber index
 * into. The overloads without an index use the static current index kept in USBHandler; each
 * successful open by any instance overwrites it. A private group of Uart vendor control helpers,
 * driven by SetConfigUsb, writes line settings to device 0, and destroy closes every handler and
 * clears the shared static state.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ClassName: USBTransportDevice
 */
public class USBTransportDevice extends TransportDevice {
    /**
     * Holds the handlers of opened devices. Position i belongs to match i only when devices are
     * opened in order from 0, because add(index, ...) inserts and shifts later entries.
     */
    private List<USBHandler> usbHandlerList = new ArrayList<USBHandler>();
    /**
     * Devices that matched the vid and pid during the last init, in the order the system device
     * map yielded them; its positions are the device indexes that callers pass to open.
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
    /**
     * Set on the twelfth consecutive failed control transfer and cleared by the next successful
     * one; isConnectExcepted reads it back.
     */
    private boolean mbConnectExcept = false;
    /**
     * Consecutive failures shared by control and controlEx.
     */
    private int mCtlExceptCnt = 0;
    /**
     * When true, control and controlEx repeat a failed transfer until their timeout has passed; it
     * is false until setCtlRetryFlag changes it.
     */
    private boolean mbCtlRetry = false;
    static final int MAX_CTL_EXCEPT_CNT = 10;
    private Context mContext = null;
    /**
     * Action of the broadcast that the permission PendingIntent sends back and that mUsbReceiver
     * listens for.
     */
    private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usb.USB_PERMISSION";
    
    /**
     * Receives the endpoints and connection of the most recently opened device and is handed out
     * by getConnectionService.
     */
    private ZKUSBHOSTAPIService mZKUSBHostAPIService=new ZKUSBHOSTAPIService();
    private String m_strSerialNumber="";    
    /**
     * Acts only on the permission action, and even then only logs the grant result; the attach
     * action it is also registered for passes through without effect.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {


			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks the receiver object itself, not the enclosing device.
				synchronized (this) {
					boolean haspermission =
							intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,false);
					if (haspermission) {
						LogHelper.i("have permission!");
					} else {
						LogHelper.e("not permission!");
					}
				}
			}
			
		}
	};
    /**
     * Timeout in milliseconds for every transfer made by the Uart helpers below.
     */
    private int DEFAULT_TIMEOUT = 500;

    /**
     * @Description Constructor
     * @param context
     */
    public USBTransportDevice(Context context) {
    	super(context);
    }    
    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#init()
     */
    @Override
    public int init() throws USBTransportException {
        // Both lists are rebuilt; handlers from an earlier open are closed first.
        for (USBHandler handler : usbHandlerList) {
            // Closing before clearing releases each open connection; once the list is cleared,
            // these handlers can no longer be reached.
            handler.close();
        }
        usbHandlerList.clear();
        filterUSBDeviceList.clear();

        // 1.filter usb devices
        filterUSBDevice();
        // 2.count the matching devices
        int validDeviceCount = countValidDevice();
        // Zero matches is an error, so the caller gets an exception rather than a count of 0.
        if (validDeviceCount <= 0) {
            throw USBTransportException.initUSBDeviceFailed();  
        }

        LogHelper.i("found " + validDeviceCount + " devices");
        
        return validDeviceCount;
    }
    /**
     * 获取权限
     * @param usbDevice
     */
	private void requestPermission(UsbDevice usbDevice) {
		mContext = context;
		UsbManager usbManager = (UsbManager) mContext .getSystemService(Context. USB_SERVICE) ;
		//注册USB插入广播
		IntentFilter filter = new IntentFilter ();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		// Registers mUsbReceiver for both actions each time this method runs.
		mContext.registerReceiver(mUsbReceiver, filter );
		// 以下是判断是否有权限
		if (!usbManager.hasPermission (usbDevice)) {
			LogHelper.i("need request permission...");
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			// Uses request code 0 and no flags; the broadcast it fires carries
			// EXTRA_PERMISSION_GRANTED, which mUsbReceiver reads.
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
			// requestPermission returns at once, and the user's answer arrives later as an
			// ACTION_USB_PERMISSION broadcast, so this method never learns the outcome.
			usbManager.requestPermission(usbDevice , mPermissionIntent);
		}else { 
			LogHelper.i("has permission...");
		}
	}
    

    /**
     * @Description filter USB devices by parameter from init()
     */
	private void filterUSBDevice() {
        // Refreshes the shared device map in USBHandler, so it reflects what the system reports
        // now.
        Map<String, UsbDevice> usbDeviceList = USBHandler.getUSBDeviceList(context);
        // Both keys must hold Integer values in parameters before init; a missing key unboxes null
        // and throws NullPointerException.
        int specificVid = (Integer) parameters.get("param.key.vid");
        int specificPid = (Integer) parameters.get("param.key.pid");
        for (UsbDevice usbDevice : usbDeviceList.values()) {
            int vid = usbDevice.getVendorId();
            int pid = usbDevice.getProductId();
            
            // Both ids must match exactly. For example, a device with the right vendor id but a
            // different product id is only logged.
            if (vid == specificVid && pid == specificPid) {
                // this device match the specific vid and pid, so keep it
                	filterUSBDeviceList.add(usbDevice);
                    LogHelper.w("This usb device confirms with specific [VID=" + specificVid
                            + ", PID=" + specificPid + "]\n" + "Device info: " + usbDevice.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + specificVid
                        + ", PID=" + specificPid + "]\n" + "Device info: " + usbDevice.toString());
            }
        }
    }
    

    /**
     * @Description if device is valid
     * @return the count of valid USB devices
     */
    public int countValidDevice() {
        // Meaningful only after init; before that the list is empty and the count is 0.
        return filterUSBDeviceList.size();
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#open(int)
     */
    @Override
    public void open(int deviceIndex) throws USBTransportException {
        // Only the upper bound is checked here: with 2 matches, index 2 is rejected while 0 and 1
        // go on.
        if (deviceIndex >= countValidDevice()) {// not a valid device
            LogHelper.e("Invalid usb device " + deviceIndex + " !");
            throw USBTransportException.openInvaliedUSBDevice();
        }

        if (!startUSBHandler(deviceIndex)) {
            throw USBTransportException.openUSBDeviceFailed();
        }
    }

    /**
     * @Description opens the device, finds its bulk endpoints and registers a USBHandler for it
     * @param deviceIndex
     * @return
     */
    @TargetApi(21)
	private boolean startUSBHandler(int deviceIndex) {
		// open does not check for indexes below 0, so such an index makes this get throw
		// IndexOutOfBoundsException.
		UsbDevice usbDevice = filterUSBDeviceList.get(deviceIndex);
		if(null == usbDevice){
			LogHelper.e("invalid device!");
			return false;
		}
		USBHandler usbHandler = null;
		UsbDeviceConnection usbDeviceConnection = null;
		// Nothing else has been allocated yet, so a failed open can return false with no cleanup.
		usbDeviceConnection = USBHandler.getUsbManager(this.context).openDevice(usbDevice);
		if (null == usbDeviceConnection) {
			LogHelper.e("Open usb device " + deviceIndex + " failed because of USBDeviceConnection is null!");
			return false;
		}
		
		usbHandler = new USBHandler(context);// create new USBHandler	        	 
		
		UsbEndpoint inEndpoint = null;
		UsbEndpoint outEndpoint = null;
		// get interface
		if (usbDevice.getInterfaceCount() > 0) {
			// Only the first interface is searched for endpoints and claimed; endpoints on any
			// other interface are ignored.
			UsbInterface usbInterface = usbDevice.getInterface(0);

			int epcount = usbInterface.getEndpointCount();
			for (int j = 0; j < epcount; j++) {
				UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
				// If several match, the last one wins.
				if (usbEndpoint.getAttributes() == UsbConstants.USB_ENDPOINT_XFER_BULK) {// bulk data
					if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						inEndpoint = usbEndpoint;
					} else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						outEndpoint = usbEndpoint;
					}
				}
			}
			usbHandler.setInEndpoint(inEndpoint);
			usbHandler.setOutEndpoint(outEndpoint);
			LogHelper.i("inEndpoint=" + inEndpoint);
			LogHelper.i("outEndpoint=" + outEndpoint);
			// An IN endpoint is required but a missing OUT endpoint is accepted; writes to such a
			// device then get -1 from the handler, and write throws.
			if (null == inEndpoint) {
				LogHelper.e("Opening device "+ deviceIndex + " failed because of start USBHandler failed!");
				usbDeviceConnection.close();
				return false;
			} else {
				// With force set to true, any kernel driver bound to the interface is detached
				// before the claim.
				usbDeviceConnection.claimInterface(usbInterface, true);
				usbHandler.setUsbDeviceConnection(usbDeviceConnection);
				// From here on, the index-less overloads of control, read and write address this
				// device.
				USBHandler.setCurrentDeviceIndex(deviceIndex);
				String serialNumber;
	            try {
	            	// getSerialNumber can throw, for instance a SecurityException on newer Android
	            	// releases when permission is lacking, so any exception falls back to the
	            	// empty string.
	            	serialNumber = usbDevice.getSerialNumber();
	            } catch (Exception e) {
	                LogHelper.e("Get serialnumber failed, error message:" + e.getMessage());
	                serialNumber = "";
	            }
				// The setter ignores a null serial, so the handler keeps its initial empty string
				// in that case.
				usbHandler.setStrSerialNumber(serialNumber);
				// The index must not exceed the list's current size, so on an empty list only
				// index 0 can be opened first. Opening the same index twice pushes the older
				// handler one slot up.
				usbHandlerList.add(deviceIndex, usbHandler);// add to list
				LogHelper.i("Open usb device " + deviceIndex + " OK");
			}
		} else {
			LogHelper.e("Opening device " + deviceIndex + " failed because of getInterfaceCount <= 0!");
			usbDeviceConnection.close();
			return false;
		}
        // The service ends up holding the connection of the last successful open, even when
        // several devices are open.
        mZKUSBHostAPIService.setInEndpoint(inEndpoint);
        mZKUSBHostAPIService.setOutEndpoint(outEndpoint);
        mZKUSBHostAPIService.setUSBDevConn(usbDeviceConnection);
        return true;
    }
    
    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#control(int, byte[], int, int)
     */
    @Override
    public void control(int deviceIndex, byte[] data, int dataLength, int timeout) throws USBTransportException {
        LogHelper.d("Start control USB device " + deviceIndex);
        // The list must be non-empty. An index at or past its size is not caught by this check and
        // surfaces as IndexOutOfBoundsException from get.
        if (usbHandlerList.size() > 0) {
            if (null == usbHandlerList.get(deviceIndex)) {// check if usbHandlerList is empty
                throw USBTransportException.operateInvalidUSBDevice();
            }
        } else {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(data, dataLength)) {
            throw USBTransportException.invalidBufferLength();
        }

        // data may be null, because isValidBufferLength accepts it; logging is skipped in that
        // case.
        if (data != null && data.length > 0) {
            ToolUtils.outputHexString(data);
        }

        long startTime = System.currentTimeMillis();
        int ret = 0;
        // Retries only while mbCtlRetry is set; each attempt can block up to timeout ms, so the
        // total can reach about twice the timeout. One attempt is always made, also with a timeout
        // of 0.
        do {
            // Goes through USBHandler's short overload, which sends a vendor, host-to-device,
            // device-recipient request (type 0x40) with request 0xFA, value 0 and index 0.
            ret = usbHandlerList.get(deviceIndex).control(data, dataLength, timeout);

            if (ret < 0 && mbCtlRetry) {
                LogHelper.e("control fail, ret: " + ret);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{
                break;
            }
        } while (System.currentTimeMillis() - startTime < timeout);

        if (ret < 0) {// control failed
            // The count is compared before it is incremented, so the flag is set on the 12th
            // failure in a row: failures 1 to 11 compare 0 to 10, and none of these is above 10.
            if ((mCtlExceptCnt++) > MAX_CTL_EXCEPT_CNT) {
                mbConnectExcept = true;
            }
            LogHelper.e("Control USB device " + deviceIndex + " failed!" + "\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBTransportException.controlUSBDeviceFailed(ret);
        }
        // Any success clears both the flag and the count, so only an unbroken run of failures
        // raises the flag.
        mbConnectExcept = false;
        mCtlExceptCnt = 0;
    }

    /**
     * Description control Controls the method java layer calls the device layer method (uses the
     * current device index)
     * @param data
     * @param dataLength
     * @param timeout
     * @throws USBTransportException
     */
    public void control(byte[] data, int dataLength, int timeout) throws USBTransportException {
        // Uses the static index from USBHandler, which the last successful open by any instance
        // set and which destroy resets to -1.
        control(USBHandler.getCurrentDeviceIndex(), data, dataLength, timeout);
    }

    /**
     * Works like control, except that the caller supplies every setup field and they go to
     * controlTransfer unchanged.
     */
    @Override
    public void controlEx(int deviceIndex, int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) throws USBTransportException {
        LogHelper.d("Start control USB device Extension" + deviceIndex);
        if (usbHandlerList.size() > 0) {
            if (null == usbHandlerList.get(deviceIndex)) {// check if usbHandlerList is empty
                throw USBTransportException.operateInvalidUSBDevice();
            }
        } else {
            throw USBTransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(buffer, length)) {
            throw USBTransportException.invalidBufferLength();
        }

        if (buffer != null && buffer.length > 0) {
            ToolUtils.outputHexString(buffer);
        }

        long startTime = System.currentTimeMillis();
        int ret = 0;
        do {
            ret = usbHandlerList.get(deviceIndex).control(requestType, request, value,index, buffer, length, timeout);
            
            // Unlike control, a zero return also triggers a retry here, with 50 ms sleeps. If the
            // timeout runs out while the result is still 0, the check below treats it as success.
            if (ret <= 0 && mbCtlRetry) {
                LogHelper.e("control fail, ret: " + ret);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        } while (System.currentTimeMillis() - startTime < timeout);
        
        // Uses the same counter and flag as control, so failures of both methods add to one run.
        if (ret < 0) {// control failed
            if ((mCtlExceptCnt++) > MAX_CTL_EXCEPT_CNT) {
                mbConnectExcept = true;
            }
            LogHelper.e("Control USB device " + deviceIndex + " failed!" + "\nAndroid UsbDeviceConnection return ret is" + ret);
            throw USBTransportException.controlUSBDeviceFailed(ret);
        }
        mbConnectExcept = false;
        mCtlExceptCnt = 0;
    }
    
    /**
     * method java layer calls the device layer method (uses the
     * current device index)    
     * @param requestType
     * @param request
     * @param value
     * @param index
     * @param buffer
     * @param length
     * @param timeout
     * @throws USBTransportException
     */
    public void controlEx(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) throws USBTransportException{
    	controlEx(USBHandler.getCurrentDeviceIndex(), requestType, request, value, index,buffer, length, timeout);
    }

    /**
     * @param data
     * @param dataLength
     * @return
     * @throws USBTransportException
     */
    private boolean isValidBufferLength(byte[] data, int dataLength) throws USBTransportException {
        // A null buffer passes whatever the length. Otherwise the array must hold at least
        // dataLength bytes; for example, length 4 with dataLength 8 fails.
        if (data != null && data.length < dataLength) {
            LogHelper.e("Buffer length is less than specified length!");
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#read(int, byte[], int, int)
     */
    @Override
    public int read(int deviceIndex, byte[] response, int responseLength, int timeout) throws USBTransportException {
        LogHelper.d("Start read USB device " + deviceIndex + ",length=" + responseLength);
        if (usbHandlerList.size() > 0) {
            if (null == usbHandlerList.get(deviceIndex)) {// check if usbHandlerList is empty
                throw USBTransportException.operateInvalidUSBDevice();
            }
        } else {
            throw USBTransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(response, responseLength)) {
            throw USBTransportException.invalidBufferLength();
        }
        int ret;
        long nStartTime = System.currentTimeMillis();
        // -1 - timout, 0 - disconnected, >0 - ok
        do {
            // The handler returns -1 when there is no IN endpoint, and the bulkTransfer result
            // otherwise.
            ret = usbHandlerList.get(deviceIndex).read(response, responseLength, timeout);

            // A non-positive result is retried every 10 ms only while less than timeout ms have
            // passed. A call that blocks for the full timeout ends the loop at once, so retries
            // follow only early failures.
            if (ret <= 0 && System.currentTimeMillis() - nStartTime < timeout) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        } while (true);

        // Both -1 and 0 reach the caller as 0 bytes read, not as an exception; only the log line
        // differs.
        if (ret == -1) {// time out not get return
            LogHelper.w("Read USB device " + deviceIndex + " timout!");
            return 0;
        } else if (ret <= 0) {
            LogHelper.e("Read USB device " + deviceIndex + " failed!" + "Android UsbDeviceConnection return ret is " + ret);
            return 0;
        }

        // Passes the whole response array, not just the first ret bytes received.
        ToolUtils.outputHexString(response);

        return ret;
    }
    

    /**
     *  Description read Controls the method java layer calls the device layer method (uses the
     * current device index)
     * @param response
     * @param responseLength
     * @param timeout
     * @return
     * @throws USBTransportException
     */
    public int read(byte[] response, int responseLength, int timeout) throws USBTransportException {
        return read(USBHandler.getCurrentDeviceIndex(), response, responseLength, timeout);
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#write(int, byte[], int, int)
     */
    @Override
    public void write(int deviceIndex, byte[] data, int dataLength, int timeout) throws USBTransportException {
        LogHelper.d("Start write USB device " + deviceIndex);
        if (usbHandlerList.size() > 0) {
            if (null == usbHandlerList.get(deviceIndex)) {// check if usbHandlerList is empty
                throw USBTransportException.operateInvalidUSBDevice();
            }
        } else {
            throw USBTransportException.operateInvalidUSBDevice();
        }

        if (!isValidBufferLength(data, dataLength)) {
            throw USBTransportException.invalidBufferLength();
        }

        ToolUtils.outputHexString(data);
        // A single attempt with no retry; a return of 0 counts as failure, the same as negative
        // values.
        int ret = usbHandlerList.get(deviceIndex).write(data, dataLength, timeout);
        if (ret <= 0) {
            LogHelper.e("Write USB device " + deviceIndex + " failed!" + "\nAndroid UsbDeviceConnection return ret is " + ret);
            throw USBTransportException.writeUSBDeviceFailed(ret);
        }
    }

    /**
     * Description  Controls the method java layer calls the device layer method (uses the current device index)
     * @param data
     * @param dataLength
     * @param timeout
     * @throws USBTransportException
     */
    public void write(byte[] data, int dataLength, int timeout) throws USBTransportException {
        write(USBHandler.getCurrentDeviceIndex(), data, dataLength, timeout);
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#close(int)
     */
    @Override
    public void close(int deviceIndex) throws USBTransportException {
        if (usbHandlerList.size() > 0) {
            try {
                // Closes the connection but leaves the handler in the list, so getSerialNumber
                // still answers for that index afterwards. Only a bad index becomes an exception,
                // with code -9.
                usbHandlerList.get(deviceIndex).close();
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + deviceIndex);
                throw USBTransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
        
    }

    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#free(int)
     */
    @Override
    public void free(int deviceIndex) throws USBTransportException {
        if (usbHandlerList.size() > 0) {
            try {
                // Removes the handler without closing its connection. Every later handler moves
                // down one position, so its index no longer lines up with filterUSBDeviceList.
                usbHandlerList.remove(deviceIndex);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + deviceIndex);
                throw USBTransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }
    
    /* (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#destroy()
     */
    @Override
    public void destroy() {
        if (usbHandlerList.size() > 0) {
            for (USBHandler handler : usbHandlerList) {
                handler.close();
            }
            usbHandlerList.clear();
        }
        
        // Clears the static index, the device map and the cached UsbManager in USBHandler; all
        // instances share these.
        USBHandler.reset();

        filterUSBDeviceList.clear();
        // init reads both parameters and context, so this object needs them set again before it
        // can be initialised anew.
        this.parameters = null;
        this.context = null;
    }

    /*
     * (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#getType()
     */
    @Override
    public TransportType getType() {
        return TransportType.USB;
    }

    @Override
    public boolean isConnectExcepted()
    {
        return mbConnectExcept;
    }

    @Override
    public Object getConnectionService() {        
        // Returns the same service object across opens; its connection is the one from the last
        // successful open.
        return mZKUSBHostAPIService;
    }

    @Override
    public void setCtlRetryFlag(boolean bVal) {
        // Affects only control and controlEx. read always retries within its timeout, and write
        // never retries.
        mbCtlRetry = bVal;
    }
    /*
     * (non-Javadoc)
     * @see com.quanetia.android.biometric.core.device.TransportDevice#getSerialNumber(int)
     */
    @Override
    public String getSerialNumber(int deviceIndex) {
        String strSerialNumber="";
        
        if (usbHandlerList.size() > 0) {
            // An empty list gives the empty string; on a non-empty list, a bad index throws
            // IndexOutOfBoundsException.
            strSerialNumber = usbHandlerList.get(deviceIndex).getStrSerialNumber();
        } 
        
        return strSerialNumber;
    }
    // data_transfer_on_ep0 with dir 0 (write)
    private int Uart_Control_Out(UsbDeviceConnection usbDeviceConnection,int cmd, int value, int idx) {
    	// Request type 0x40 is a vendor, host-to-device request addressed to the device, with no
    	// data stage.
    	return usbDeviceConnection.controlTransfer(
                0x40, cmd, value, idx, null, 0, DEFAULT_TIMEOUT);
    }
    // data_transfer_on_ep0 with dir 1 (read)
    private int Uart_Control_In(UsbDeviceConnection usbDeviceConnection,int cmd, int value, int idx, byte[] buff, int sz) {
    	// Type 0xC0 is the device-to-host counterpart: up to sz bytes land in buff, and the result
    	// is the byte count or a negative error.
    	return usbDeviceConnection.controlTransfer(
                0xC0, cmd, value, idx, buff, sz, DEFAULT_TIMEOUT);
    }
    
    private int Uart_Set_Handshake(UsbDeviceConnection usbDeviceConnection,int m_handshake) {
    	// The handshake bits are sent inverted. For example, a result of 0x60 goes out with those
    	// two bits cleared and all other bits set.
    	return Uart_Control_Out(usbDeviceConnection, 0xA4, ~m_handshake, 0);
    }
    // set/clear: bit 0x04 is RTS (handshake bit 0x40), bit 0x02 is DTR (handshake bit 0x20)
    private int Uart_Tiocmset(UsbDeviceConnection usbDeviceConnection,int set, int clear) {
    	// result starts at 0 and clear is applied after set, so a bit named in both ends up
    	// cleared; for example, set 0x06 with clear 0 gives 0x60.
    	int result = 0;
    	if((set & 0x04) == 0x04) {
    		result |= 0x40;
    	}
    	if((set & 0x02) == 0x02) {
    		result |= 0x20;
    	}
    	if((clear & 0x04) == 0x04) {
    		result &= ~0x40;
    	}
    	if((clear & 0x02) == 0x02) {
    		result &= ~0x20;
    	}
    	
    	return Uart_Set_Handshake(usbDeviceConnection,result);
    }
    /**
     * Packs the line settings into two 16-bit fields and sends them in one vendor request.
     * Hardware flow control adds a second request, and the method returns true whatever the device
     * answers.
     */
    private boolean SetConfig(UsbDeviceConnection usbDeviceConnection,int nBaudRate, byte nDataBit, byte nStopBit, byte nParity, byte nFlowCtrl) {
        char ctrl = 0;
        // parity bits start at bit 3, none by default
        switch (nParity) {
        // Parity codes 1 to 4 give ctrl bits 0x08, 0x18, 0x28 and 0x38; any other code, including
        // 0, leaves these bits clear.
        case 1:
            ctrl |= (1 << 3);
            break;
        case 2:
            ctrl |= (3 << 3);
            break;
        case 3:
            ctrl |= (5 << 3);
            break;
        case 4:
            ctrl |= (7 << 3);
            break;
        default:
            ctrl |= (0 << 3);
            break;
        }
        // Any stop-bit count other than 2 leaves bit 2 clear.
        if (nStopBit == 2) {
            ctrl |= (1 << 2);                                     // 2 stop bits
        }
        switch (nDataBit) {
        //00:5 data bits. 01:6 data bits. 10: 7 data bits. 11: 8 data bits.
        case 5:
            ctrl |= (0 << 0);
            break;
        case 6:
            ctrl |= (1 << 0);
            break;
        case 7:
            ctrl |= (2 << 0);
            break;
        case 8:
            ctrl |= (3 << 0);
            break;
        // Sizes outside 5 to 8 fall back to the code for 8 data bits.
        default:
            ctrl |= (3 << 0);
            break;
        }
        // Bits 6 and 7 are always set, so ctrl fills a whole byte: 8 data bits, 1 stop bit and no
        // parity give 0xC3.
        ctrl |= (3 << 6);
        // baud rate is split into a divisor (a) and a prescaler (b)
        int a, b;
        a = 0;
        switch (nBaudRate) {
        case 50:
            a = 22;
            b = 0;
            break;
        case 75:
            a = 100;
            b = 0;
            break;
        case 110:
            a = 150;
            b = 0;
            break;
        case 135:
            a = 169;
            b = 0;
            break;
        case 150:
            a = 178;
            b = 0;
            break;
        case 300:
            a = 217;
            b = 0;
            break;
        case 600:
            a = 100;
            b = 1;
            break;
        case 1200:
            a = 178;
            b = 1;
            break;
        case 1800:
            a = 204;
            b = 1;
            break;
        case 2400:
            a = 217;
            b = 1;
            break;
        case 4800:
            a = 100;
            b = 2;
            break;
        case 9600:
            a = 178;
            b = 2;
            break;
        case 19200:
            a = 217;
            b = 2;
            break;
        case 38400:
            a = 100;
            b = 3;
            break;
        case 57600:
            a = 152;
            b = 3;
            break;
        case 115200:
            a = 204;
            b = 3;
            break;
        case 230400:
            a = 230;
            b = 3;
            break;
        case 460800:
            a = 243;
            b = 3;
            break;
        case 500000:
            a = 244;
            b = 3;
            break;
        // 921600 is the only rate with prescaler 7; every other listed rate uses 0 to 3.
        case 921600:
            a = 243;
            b = 7;
            break;
        case 1000000:
            a = 250;
            b = 3;
            break;
        case 2000000:
            a = 253;
            b = 3;
            break;
        case 3000000:
            a = 254;
            b = 3;
            break;
        default:
            a = 178;
            b = 2;
            //by default set 9600
            break;
        }
        // Traced for 9600 with 8 data bits, 1 stop bit and no parity: ctrl 0xC3 makes index
        // 0xC39C, and a = 178 (0xB2) with b = 2 makes value 0xB28A.
        int index = 0;
        index |= ctrl << 8;
        index |= 0x9C;
        int value = 0;
        // b occupies bits 0 to 2 and 0x88 occupies bits 3 and 7, so they never overlap; a fills
        // the high byte.
        value |= b;
        value |= 0x88;
        value |= 0 << 4;
        value |= a << 8;
        // Uart_Control_Out takes value before idx, so the variable named index travels as the
        // wValue argument and value as wIndex.
        Uart_Control_Out(usbDeviceConnection,0xA1,index,value);
        // Flow control code 1 raises both handshake lines through Uart_Tiocmset; any other code
        // sends nothing more.
        if (1 == nFlowCtrl) // hardware
        {
        	Uart_Tiocmset(usbDeviceConnection, 0x02 | 0x04, 0);
        }
    	return true;
    }
	@Override
	public boolean SetConfigUsb(int deviceIndex, int BaudRate) {
		boolean blRet = false;
		// Only device 0 is configured. Any other index returns false without a transfer, and index
		// 0 needs an opened handler at position 0.
		if(deviceIndex == 0)
		{
			UsbDeviceConnection usbDeviceConnection = usbHandlerList.get(deviceIndex).getUsbDeviceConnection();
			byte[] buff = new byte[8];
			Uart_Control_Out(usbDeviceConnection,0xA1, 0, 0);
			// Each IN read only has to return 0 or more; the two bytes it puts in buff are not
			// examined, nor are the results of the OUT requests.
			if(Uart_Control_In(usbDeviceConnection,0x5F, 0, 0, buff, 2) >= 0)
			{
				Uart_Control_Out(usbDeviceConnection,0x9A, 0x1312, 0xD982);
				Uart_Control_Out(usbDeviceConnection,0x9A, 0x0F2C, 0x04);
				if(Uart_Control_In(usbDeviceConnection,0x95, 0x2518, 0, buff, 2) >= 0)
				{
					Uart_Control_Out(usbDeviceConnection,0x9a, 0x2727, 0);
					Uart_Control_Out(usbDeviceConnection,0xA4, 255, 0);
					// Fixes the frame at 8 data bits, 1 stop bit, parity code 0 and no flow
					// control, so only the baud rate comes from the caller; for example, 115200
					// gives value 0xCC8B and index 0xC39C.
					SetConfig(usbDeviceConnection,BaudRate, (byte)8, (byte)1, (byte)0, (byte)0);
					blRet = true;
				}
			}
		}
		// true means both IN reads succeeded and SetConfig ran.
		return blRet;
	}

	
}
