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

		// This is the standard USB GET_DESCRIPTOR request for configuration descriptor 0, reading
		// up to 93 bytes.
		length[0] = 93;

		// check HW type
		HWType type = hw.getHWType();
		switch(type)
		{
			case eUSB :
				hw.usbCtrl( buffer, 0x80, 6, 0x200, 0, length );
				break;

			// Other hardware types are only logged, and the buffer stays all zero.
			default:
				Debug.recErrString( (byte)24, Debug._LINE_(), type.toString() );
				break;
		}
		// A reply of fewer than 66 bytes leaves value at 0.
		if ( length[0] < offset + 4 )
		{
			Debug.recErrString( (byte)24, Debug._LINE_(), length[0] );
			return;
		}
		// little-endian 32-bit value at offset 62 of the configuration descriptor
		value = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8
							| (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 3] & 0xff) << 24;
	}

	protected final int getValue()
	{
		return value;
	}

}
