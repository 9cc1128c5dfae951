/*
 * Reader for the AT45D041 card mode that packs one command into a frame of an eight-byte header, a
 * field that depends on the command, and the caller's data, then hands the frame to escape.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HardwareInterface;

public class ReaderAT45D041 extends Reader
{
	private AlDebug debug;

	private int counter;

	public ReaderAT45D041( HardwareInterface hw ) throws ReaderException
	{
		super( hw );

		debug		= AlDebug.getInstance();
		counter		= 0;
	}

	@Override
	public int open( int proto )
	{
		return super.open( proto );
	}

	@Override
	public int open()
	{
		super.open();

		int f = switchMode( CardModeAT45D041 );

		return f;
	}

	public int AT45D041Cmd( byte cmd, int pageAddress,
							int byteAddress, int len, byte[] data, int seq, byte[] output,
							int[] size_out )
	{
		Debug.recErrString( (byte)9, Debug._LINE_(), cmd );

		int hLen = 0;
		// The field after the header, command byte included, is 5 bytes for 0x56 and 0x54, 1 for
		// 'W', 8 for 'R' and 4 otherwise; for example, 'R' with len 0 gives tLen 16 and a length
		// field of 8.
		switch( cmd )
		{
			case (byte)0x56:
			case (byte)0x54:
				hLen = 5;
				break;

			case 'W':
				hLen = 1;
				break;

			case 'R':
				hLen = 8;
				break;

			default:
				hLen = 4;
				break;
		}
		hLen = hLen + 8;
		int tLen = hLen + len;
		byte[] tmp = new byte[tLen];

		for (int i = 0; i < tLen; i++)
			tmp[i] = 0;

		// Header bytes 2-3 hold seq and bytes 6-7 the count of bytes after the header, both low
		// byte first.
		tmp[ 0] = 0x40;
		tmp[ 1] = 0x64;
		tmp[ 2] = (byte)seq;
		tmp[ 3] = (byte)((seq >> 8) & 0xff);
		tmp[ 4] = 0;
		tmp[ 5] = 0;
		tmp[ 6] = (byte)(hLen - 8 + len);
		tmp[ 7] = (byte)(((hLen - 8 + len) >> 8) & 0xff);
		tmp[ 8] = cmd;

		Debug.recErrString( (byte)9, Debug._LINE_(), tLen );
		// packing command
		if (tLen >= 12)
		{
			// With pageAddress 300 and byteAddress 5 these bytes are 2, 88 and 5: 300 >> 7 is 2,
			// 600 % 256 is 88, and 5 >> 8 adds 0.
			tmp[ 9] = (byte)(pageAddress >> 7);
			tmp[10] = (byte)(((pageAddress<<1) % 256) + (byteAddress >> 8));
			tmp[11] = (byte)(byteAddress % 256);

			Debug.recErrString( (byte)9, Debug._LINE_(), tmp[9], tmp[10], tmp[11] );
		}

		if ( len > 0 )
			System.arraycopy( data, 0, tmp, hLen, len );

		return escape( tmp, tLen, output, size_out );
	}
}
