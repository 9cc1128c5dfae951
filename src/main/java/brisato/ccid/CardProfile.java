/*
 * Picks the response table for one card mode, choosing the current or legacy table by comparing
 * the reader's two-byte version against the minimum {1, 19}. Unsupported modes leave the profile
 * invalid, with data null and length 0.
 */
package brisato.ccid;

import brisato.debug.Debug;

public final class CardProfile
{
	/**
	 * Compared byte by byte as unsigned values, the first byte before the second.
	 */
	private final static byte[] minVersion = { 1, 19 };
	private boolean valid;

	/**
	 * Points at the shared table array rather than a copy; whenever it is set, length equals
	 * data.length.
	 */
	public byte[] data;
	public int length;

	public CardProfile( byte[] vers, byte profile )
	{
		valid = true;

		Debug.recErrString( (byte)3, Debug._LINE_(), Integer.toHexString( vers[0] & 0xff ),
								Integer.toHexString( vers[1] & 0xff ) );
		switch( profile )
		{
			case Reader.CardModeI2C:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable2.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable2.legacy;
					length	= data.length;
				}
				break;

			case Reader.CardModeSLE4428:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable3.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable3.legacy;
					length	= data.length;
				}
				break;

			// SLE4442 uses the same tables as SLE4428.
			case Reader.CardModeSLE4442:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable3.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable3.legacy;
					length	= data.length;
				}
				break;

			case Reader.CardModeAT88SC1608:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable5.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable5.legacy;
					length	= data.length;
				}
				break;

			case Reader.CardModeAT45D041:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable7.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable7.legacy;
					length	= data.length;
				}
				break;

			case 8:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable8.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable8.legacy;
					length	= data.length;
				}
				break;

			case 9:
				if ( isVersionSupported( vers ) )
				{
					data	= ResponseTable9.current;
					length	= data.length;
				}
				else
				{
					data	= ResponseTable9.legacy;
					length	= data.length;
				}
				break;

			// Mode 1 is rejected the same way as any unlisted mode.
			case 1:
				valid = false;
				break;

			default:
				valid = false;
				break;
		}
	}

	public final boolean isValid()
	{
		return valid;
	}

	/**
	 * Returns false only when vers is below the minimum: {1, 18} fails on the second byte and {0,
	 * 200} on the first, while {1, 19} and {2, 0} pass. Masking with 0xff keeps a byte such as
	 * 0x80 at 128 instead of -128. vers must hold at least two bytes.
	 */
	private boolean isVersionSupported( byte[] vers )
	{
		if ( (vers[0] & 0xff) < (minVersion[0] & 0xff) )
			return false;

		if ( (vers[0] & 0xff) == (minVersion[0] & 0xff) && (vers[1] & 0xff) < (minVersion[1] & 0xff) )
			return false;

		return true;
	}

}
