package brisato.debug;

/**
 * Trace helpers. A return code made by retCode carries the module and line it came from above
 * its low byte, which is the code itself (see brisato.ccid.SCError.maskStatus).
 */
public final class Debug
{
	/** The line number of the caller. */
	public static int _LINE_()
	{
		// Frame 0 is getStackTrace, 1 this method, 2 its caller; calling through a helper would
		// give the helper's line.
		return Thread.currentThread().getStackTrace()[2].getLineNumber();
	}

	/** Records values of interest at a module's line. */
	public static void recErrString( byte module, int line, Object... values )
	{
		StringBuilder text = new StringBuilder().append( module ).append( ':' ).append( line );
		for ( Object value : values )
			text.append( ' ' ).append( value );
		AlDebug.getInstance().record( text.toString() );
	}

	/** Records and returns the code, tagged with the module and line. */
	public static int retCode( byte module, int line, int code )
	{
		recErrString( module, line, "ret", code );
		// The module is cut to 7 bits so the result stays non-negative; lines above 65535 wrap.
		return ( (module & 0x7f) << 24 ) | ( (line & 0xffff) << 8 ) | ( code & 0xff );
	}
}
