package brisato.ccid;

/** A Reader cannot be made on the hardware given. */
public class ReaderException extends Exception
{
	public ReaderException( String message )
	{
		super( message );
	}
}
