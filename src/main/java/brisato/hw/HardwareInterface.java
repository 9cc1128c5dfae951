package brisato.hw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The reader's transport: its USB smart-card interface (class 0x0B) opened through Android's
 * UsbManager, CCID messages over the bulk endpoints and requests over the control endpoint.
 */
public class HardwareInterface
{
	private static final int TIMEOUT = 5000;

	private final HWType type;
	private UsbManager manager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint bulkIn;
	private UsbEndpoint bulkOut;

	public HardwareInterface( HWType type )
	{
		this.type = type;
	}

	/**
	 * Opens the device (its permission must have been granted) and claims its smart-card
	 * interface; false when it has none or cannot be opened.
	 */
	public boolean Init( UsbManager manager, UsbDevice device )
	{
		// Closes any earlier connection first and clears usbInterface, which the null check below
		// relies on.
		Close();
		this.manager = manager;
		for ( int i = 0; i < device.getInterfaceCount(); i++ )
			if ( device.getInterface( i ).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID )
				usbInterface = device.getInterface( i );
		if ( usbInterface == null )
			return false;
		for ( int i = 0; i < usbInterface.getEndpointCount(); i++ )
		{
			UsbEndpoint ep = usbInterface.getEndpoint( i );
			// Any bulk endpoint that is not OUT is taken as IN; the last of each kind wins.
			if ( ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT )
				bulkOut = ep;
			else if ( ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK )
				bulkIn = ep;
		}
		// Without both bulk endpoints the device is not opened at all.
		connection = bulkIn == null || bulkOut == null ? null : manager.openDevice( device );
		// force true makes Android detach any kernel driver holding the interface.
		if ( connection == null || !connection.claimInterface( usbInterface, true ) )
		{
			Close();
			return false;
		}
		// Set only on success, so getmDevObj stays null after a failed Init.
		this.device = device;
		return true;
	}

	public void Close()
	{
		if ( connection != null )
		{
			connection.releaseInterface( usbInterface );
			connection.close();
		}
		connection = null;
		device = null;
		usbInterface = null;
		bulkIn = bulkOut = null;
	}

	public HWType getHWType()
	{
		return type;
	}

	/** The UsbDevice, or null before Init. */
	public Object getmDevObj()
	{
		return device;
	}

	public boolean IsDevSet()
	{
		return connection != null;
	}

	/** Sends one whole message over bulk OUT: 0, or 1 when it is not all sent. */
	public int Tx( byte[] data, int len )
	{
		if ( connection == null )
			return 1;
		// A short transfer counts as a failure; there is no retry.
		return connection.bulkTransfer( bulkOut, data, len, TIMEOUT ) == len ? 0 : 1;
	}

	/**
	 * Receives one message over bulk IN into data: len[0] is the most to take on entry and the
	 * length received on return; 0, or 1 on failure.
	 */
	public int Rx( byte[] data, int[] len )
	{
		if ( connection == null )
			return 1;
		// Never asks for more than data holds; on failure len[0] is left as it was.
		int got = connection.bulkTransfer( bulkIn, data, Math.min( len[0], data.length ), TIMEOUT );
		if ( got < 0 )
			return 1;
		len[0] = got;
		return 0;
	}

	/**
	 * A control transfer: len[0] bytes (wLength) on entry, the length transferred on return.
	 */
	public boolean usbCtrl( byte[] buffer, int requestType, int request, int value, int index, int[] len )
	{
		if ( connection == null )
			return false;
		// buffer must hold len[0] bytes in either direction.
		int got = connection.controlTransfer( requestType, request, value, index, buffer, len[0], TIMEOUT );
		if ( got < 0 )
			return false;
		len[0] = got;
		return true;
	}

	/** The device's serial number string into serial (ASCII), its length in status[0]. */
	public boolean getSerialNumber( byte[] serial, byte[] status )
	{
		String text = connection == null ? null : connection.getSerial();
		if ( text == null )
			return false;
		byte[] ascii = text.getBytes( java.nio.charset.StandardCharsets.US_ASCII );
		int n = Math.min( ascii.length, serial.length );
		System.arraycopy( ascii, 0, serial, 0, n );
		// Cut to serial's length; stored as a byte, so lengths over 127 read back negative.
		status[0] = (byte) n;
		return true;
	}

	/** Resets the reader by closing and opening it again. */
	public void usbResetDevice() throws ReaderHwException
	{
		// Kept first: Init calls Close, which clears device.
		UsbDevice dev = device;
		// Reopens with the manager of the last Init; on failure the reader stays closed.
		if ( dev == null || !Init( manager, dev ) )
			throw new ReaderHwException( "cannot reopen the reader" );
	}
}
