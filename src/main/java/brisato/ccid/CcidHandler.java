/*
 * Opens an Android USB device through its smart-card-class interface and moves raw bytes over its
 * two bulk endpoints. open must succeed before send or receive do anything, since both check
 * device and ready. Both take the lock with tryLock, so a call made while another transfer holds
 * it returns false at once instead of waiting. close releases the interface, and reset empties
 * every field so the handler can be opened again.
 */
package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CcidHandler
{
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;

	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;

	private UsbDevice device;

	private Lock lock;
	private int[] status;
	private boolean ready;

	public CcidHandler()
	{
		reset();
		
		lock = new ReentrantLock();
	}

	private boolean isReady()
	{
		return device != null && ready;
	}

	private void reset()
	{
		inEndpoint 		= null;
		device			= null;
		usbInterface	= null;
		outEndpoint		= null;
		ready			= false;
		connection		= null;
		status			= null;
	}

	public final boolean open( UsbManager manager, UsbDevice dev )
			throws IllegalArgumentException
	{
		if ( dev == null)
			return false;
		
		if ( manager == null)
			return false;

		device = ( dev );
		int intfCount = ( device.getInterfaceCount() );
		for ( int i = 0; i < intfCount; i++ )
		{
			UsbInterface intf = ( device.getInterface(i) );
			// There is no break, so when several interfaces match, the last one is used.
			if( intf.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID &&
				intf.getInterfaceSubclass() == 0 )
				usbInterface = ( intf );
		}
		if ( usbInterface == null )
			return false;

		int endpointCount = usbInterface.getEndpointCount();
		for ( int i = 0; i < endpointCount; i++ )
		{
			UsbEndpoint ep = ( usbInterface.getEndpoint(i) );
			// A later bulk endpoint of the same direction replaces an earlier one.
			if ( ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK )
			{
				if ( ep.getDirection() == UsbConstants.USB_DIR_OUT )
					outEndpoint = ( ep );
				else
					inEndpoint = ( ep );
			}
		}

		if ( outEndpoint == null || inEndpoint == null)
			return false;
		status = new int[2];
		connection = manager.openDevice( device );
		// If the device cannot be opened or claimed, ready stays false, so send and receive return
		// false.
		if ( connection == null || !connection.claimInterface( usbInterface, true ) )
			return false;
		// ready is set only after both bulk endpoints are found and the interface is claimed.
		ready = true;

		return true;
	}

	public final boolean close()
	{
		if ( connection != null )
		{
			connection.releaseInterface( usbInterface );
			connection.close();
		}
		reset();
		return false;
	}

	// sends the first len bytes of data over bulk OUT, packet by packet
	public final boolean send( byte[] data, int len )
			throws IOException, IllegalArgumentException
	{
		int maxSize = outEndpoint.getMaxPacketSize();

		byte[] buffer = new byte[maxSize];
		int offset = 0;

		if ( !isReady() || !lock.tryLock() )
			return false;

		try
		{
			// Each pass sends at most one max packet: len 150 with a 64-byte packet gives
			// transfers of 64, 64 and 22. A short or failed transfer returns false after the
			// earlier packets have already gone out; each transfer times out after 5000 ms.
			while ( offset < len )
			{
				int bufSize = Math.min( maxSize, len - offset );
				System.arraycopy( data, offset, buffer, 0, bufSize );
				if ( connection.bulkTransfer( outEndpoint, buffer, bufSize, 5000 ) != bufSize )
					return false;
				offset += bufSize;
			}
		}
		finally
		{
			lock.unlock();
		}
		return true;
	}

	// receives one message over bulk IN into data; dataRead[0] is the most to take on entry and
	// the count received on return
	public final boolean receive( byte[] data, int[] dataRead )
			throws IOException, IllegalArgumentException
	{
		if ( !isReady() || !lock.tryLock() )
			return false;

		// Asks for no more than data can hold; a negative count from bulkTransfer means failure
		// and leaves dataRead[0] unchanged.
		int got = connection.bulkTransfer( inEndpoint, data, Math.min( dataRead[0], data.length ), 5000 );
		lock.unlock();
		if ( got < 0 )
			return false;
		dataRead[0] = got;
		return true;
	}
}
