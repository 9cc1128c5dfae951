package brisato.ccid;

import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

public final class DeviceDescriptor
{
	private final static int offset = 62;

	private int[] length;
	private byte[] buffer;
	private int value;

	public DeviceDescriptor( HardwareInterface hw )
	{
		length = new int[1];
		buffer = new byte[255];

		int[] len = length;
		// This is the standard USB GET_DESCRIPTOR request for configuration descriptor 0, reading
		// up to 93 bytes.
		len[0] = 93;

		// check HW type
		HWType type = hw.getHWType();
		switch(type)
		{
			case eUSB :
				hw.usbCtrl( buffer, 0x80, 6, 0x200, 0, len );
				break;

			// Other hardware types are only logged, and the buffer stays all zero.
			default:
				Debug.recErrString( (byte)24, Debug._LINE_(), type.toString() );
				break;
		}
		byte[] buf = buffer;
		// A reply of fewer than 66 bytes leaves value at 0.
		if ( len[0] < offset + 4 )
		{
			Debug.recErrString( (byte)24, Debug._LINE_(), len[0] );
			return;
		}
		// little-endian 32-bit value at offset 62 of the configuration descriptor
		value = (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8
							| (buf[offset + 2] & 0xff) << 16 | (buf[offset + 3] & 0xff) << 24;
	}

	protected final int getValue()
	{
		return value;
	}

}
