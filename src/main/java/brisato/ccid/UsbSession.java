/*
 * Pairs a CcidReader with a CcidHandler that the constructor opens without checking the result,
 * and forwards status queries through the reader.
 */
package brisato.ccid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbSession
{
	private CcidReader reader;
	private CcidHandler transport;

	public UsbSession( UsbManager manager, UsbDevice dev, CcidReader ccidReader )
	{
		this.reader = ccidReader;

		transport = new CcidHandler();
		transport.open( manager, dev );
	}
	public final int readStatus( int[] status )
	{
		byte[] mask = new byte[2];
		byte[] val  = new byte[2];
		int ret = 0;

		if ( transport != null && reader != null )
		{
			ret = reader.queryStatusWithOutput( transport, mask, val );
			// Only the first byte of each array is packed, mask low and val high: mask 0x03 and
			// val 0x01 give 0x0103.
			status[0] = ( mask[0] & 0xff ) | ( val[0] & 0xff ) << 8;
		}
		else
			ret = 0xff;

		return ret;
	}

	public final int getStatus()
	{
		int ret = 0;

		// The constructor always sets transport, so 0xff here means no reader was given.
		if ( transport != null && reader != null )
			ret = reader.queryStatus( transport );
		else
			ret = 0xff;

		return ret;
	}

	public final void close()
	{
		if ( transport != null )
			transport.close();
	}
}
