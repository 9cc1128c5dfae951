/*
 * Sends AT88SC153 commands with the reader in the AT88SC1608 card mode. Each command builds an
 * action byte from the chip select nibble held in command plus zone or flag bits. It then sends
 * the action in a frame with an eight-byte header, through AT88SC153Cmd_Addr when an address byte
 * follows and through sendCommand otherwise.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.hw.HardwareInterface;

public class ReaderAT88SC153 extends Reader
{
	private byte CS_MASK;
	private byte command;

	private AlDebug debug;
	private int counter;

	public ReaderAT88SC153( HardwareInterface hw ) throws ReaderException
	{
		super( hw );

		// command is the chip select mask: 0xb0 & 0xf0 = 0xb0, until
		// AT88SC153Cmd_ChangeChipSelectMask changes both.
		CS_MASK		= (byte)0xb0;
		command		= (byte)(CS_MASK & 0xf0);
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

		int f = switchMode( CardModeAT88SC1608 );

		return f;
	}

	public int AT88SC153Cmd_Addr( byte action, byte addr, byte len, byte[] data, byte seq,
									byte[] output, int[] size_out )
	{
		int dwLen = 0;
		dwLen = 8 + 2;
		dwLen += len;

		byte[] tmp = new byte[dwLen];
		tmp[ 0] = 0x40;
		tmp[ 1] = 0x70;
		tmp[ 2] = seq;
		tmp[ 3] = 0;
		tmp[ 4] = 0;
		tmp[ 5] = 0;
		// Bytes 6-7 count the action and address bytes plus len; for example, len 4 gives a
		// 14-byte frame with 6 here.
		tmp[ 6] = (byte)(len + 2);
		tmp[ 7] = (byte)(((len + 2) & 0xff) >> 8);
		tmp[ 8] = action;
		tmp[ 9] = addr;

		size_out[0] = seq;

		if ( len > 0 && data != null )
			System.arraycopy( data, 0, tmp, 8 + 2, len );

		return escape( tmp, dwLen, output, size_out );
	}

	/**
	 * Builds the same frame as AT88SC153Cmd_Addr without the address byte, so the payload starts
	 * at index 9. data needs at least len bytes, or arraycopy throws.
	 */
	private int sendCommand( byte action, byte len, byte[] data, byte seq,
						byte[] output, int[] size_out )
	{
		int dwLen = 0;
		dwLen = 8 + 1;
		dwLen += len;

		byte[] tmp = new byte[dwLen];
		tmp[ 0] = 0x40;
		tmp[ 1] = 0x70;
		tmp[ 2] = seq;
		tmp[ 3] = 0;
		tmp[ 4] = 0;
		tmp[ 5] = 0;
		tmp[ 6] = (byte)(len + 1);
		tmp[ 7] = (byte)(((len + 1) & 0xff) >> 8);
		tmp[ 8] = action;
		
		size_out[0] = seq;

		if ( len > 0 && data != null )
			System.arraycopy( data, 0, tmp, 8 + 1, len );

		return escape( tmp, dwLen, output, size_out );
	}

	public int AT88SC153Cmd_ChangeChipSelectMask( byte mask )
	{
		// Only the high nibble is kept: mask 0xa5 becomes 0xa0, and every later action byte uses
		// it.
		CS_MASK = (byte)(mask & 0xf0);
		command = CS_MASK;
		return 0;
	}
	public int AT88SC153Cmd_WriteEeprom( byte zone, byte addr, byte len, byte[] data )
	{
		// Zone goes to bits 2-3, so zone 1 with the default mask gives 0xb4; the reply buffer
		// created here is not kept.
		byte a = (byte)(((zone << 2) & 0x0c) | command);
		return AT88SC153Cmd_Addr( a, addr, len, data, (byte)0,
									new byte[16], new int[] { 0 } );
	}

	public int AT88SC153Cmd_ReadEeprom( byte zone, byte addr, byte size_in, byte[] data,
			                            int[] size_out )
	{
		// The read sets bit 0 on the same action, so zone 1 gives 0xb5.
		byte a = (byte)(((zone << 2) & 0x0c) | command | 0x01);
		return AT88SC153Cmd_Addr( a, addr, (byte)0, null, size_in, data, size_out );
	}

	public int AT88SC153Cmd_VerifyPassword( byte key_type, boolean enc, byte key0, byte key1,
										    byte key2 )
	{
		// Bits 0 and 1 are always set, key_type 1 adds 0x04 and enc adds 0x08; key_type 1 without
		// enc gives 0xb7 under the default mask.
		byte a = (byte)(((key_type == 1 ? 0x04 : 0) | (enc ? 0x08 : 0) | command) | 0x01 | 0x02);
		byte[] data = new byte[3];
		data[0] = key0;
		data[1] = key1;
		data[2] = key2;
		int f = sendCommand( a, (byte)3, data, (byte)0, null, new int[1] );
		if ( f != 0 )
			return f;

		return sendCommand( a, (byte)3, data, (byte)0, null, new int[1] );
	}

	public int AT88SC153Cmd_InitializeAuthentication( byte[] nonce )
	{
		// With the default mask, the authentication and fuse actions are 0xb2, 0xb6, 0xba and
		// 0xbe; nonce must hold at least eight bytes.
		byte a = (byte)(command | 0x02);
		return sendCommand( a, (byte)8, nonce, (byte)0, null, new int[1] );
	}

	public int AT88SC153Cmd_VerifyAuthentication( byte[] nonce )
	{
		byte a = (byte)(command | 0x02 | 0x04);
		return sendCommand( a, (byte)8, nonce, (byte)0, null, new int[1] );
	}

	public int AT88SC153Cmd_WriteFuse( byte fuseId )
	{
		byte a = (byte)(command | 0x02 | 0x08);
		byte[] data = new byte[1];
		data[0] = fuseId;
		return sendCommand( a, (byte)1, data, (byte)0, null, new int[1] );
	}

	public int AT88SC153Cmd_ReadFuse( byte[] output )
	{
		byte a = (byte)(command | 0x02 | 0x04 | 0x08);
		return sendCommand( a, (byte)0, null, (byte)1, output, new int[1] );
	}
}
