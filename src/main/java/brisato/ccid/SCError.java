package brisato.ccid;

/** Return codes of the library. */
public final class SCError
{
	/** The code itself, without the module and line that Debug.retCode adds above it. */
	public static int maskStatus( int status )
	{
		// retCode(1, 0x1234, 5) gives 0x01123405; masking leaves 5.
		return status & 0xff;
	}
}
