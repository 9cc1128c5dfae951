package brisato.ccid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

/**
 * The card's answer to reset (ISO 7816-3) and what it sets: the protocol (0 T=0, 1 T=1), the
 * clock rate and baud rate indexes (Fi, Di), the extra guard time and the waiting time.
 */
public final class AtrHolder
{
	public byte protocol;
	public byte fiIndex;
	public byte diIndex;
	public byte guardTime;
	public byte waitTime;

	private byte[] atr;

	public AtrHolder()
	{
		clear();
	}

	public void clear()
	{
		atr = null;
		protocol = 0;
		// Index 1 for both is what applies when the ATR has no TA1.
		fiIndex = 1;
		diIndex = 1;
		guardTime = 0;
		// 10 is the T=0 waiting integer used when there is no TC2.
		waitTime = 10;
	}

	/** Keeps the first len bytes and reads the interface bytes TA1..TD3. */
	public void update( byte[] data, int len )
	{
		clear();
		atr = new byte[len];
		// len may be below data.length; above it, arraycopy throws.
		System.arraycopy( data, 0, atr, 0, len );
		if ( len < 2 )
			return;
		// T0's high nibble says which of TA1..TD1 follow; its low nibble, the historical byte
		// count, is not read.
		int y = atr[1] & 0xf0;
		int i = 2;
		boolean firstTd = true;
		for ( int level = 1; level <= 3 && i <= len; level++ )
		{
			int ta = -1, tb = -1, tc = -1, td = -1;
			// A byte the mask announces but the ATR lacks stays -1 and is ignored.
			if ( (y & 0x10) != 0 && i < len ) ta = atr[i++] & 0xff;
			if ( (y & 0x20) != 0 && i < len ) tb = atr[i++] & 0xff;
			if ( (y & 0x40) != 0 && i < len ) tc = atr[i++] & 0xff;
			if ( (y & 0x80) != 0 && i < len ) td = atr[i++] & 0xff;
			if ( level == 1 && ta >= 0 )
			{
				// TA1 0x96 gives fiIndex 9 and diIndex 6.
				fiIndex = (byte) (ta >> 4);
				diIndex = (byte) (ta & 0x0f);
			}
			if ( level == 1 && tc >= 0 )
				guardTime = (byte) tc;
			// protocol here comes from TD1, read one level earlier.
			if ( level == 2 && tc >= 0 && protocol == 0 )
				waitTime = (byte) tc;
			if ( level == 3 && tb >= 0 && protocol == 1 )
				waitTime = (byte) tb;
			if ( td < 0 )
				break;
			if ( firstTd )
			{
				// Only TD1 sets the protocol; later TDs only say which bytes follow.
				protocol = (byte) (td & 0x0f);
				if ( protocol == 1 )
					waitTime = 0x4d;
				firstTd = false;
			}
			y = td & 0xf0;
		}
	}

	public byte[] getBytes()
	{
		// A copy, so callers cannot change the stored ATR.
		return atr == null ? null : atr.clone();
	}

	/** The ATR as upper-case hex, two digits a byte; empty without one. */
	public String getText()
	{
		StringBuilder text = new StringBuilder();
		if ( atr != null )
			for ( byte b : atr )
				text.append( String.format( "%02X", b & 0xff ) );
		return text.toString();
	}

	/** A product is supported when the USB device has a smart-card (CCID) interface. */
	public static boolean isSupportedProduct( HardwareInterface hw, int productId )
	{
		if ( hw.getHWType() != HWType.eUSB )
			return false;
		UsbDevice device = (UsbDevice) hw.getmDevObj();
		// The first smart-card interface decides; the product id must match as well.
		for ( int i = 0; device != null && i < device.getInterfaceCount(); i++ )
			if ( device.getInterface( i ).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID )
				return device.getProductId() == productId;
		return false;
	}
}
