package brisato.hw;

/** The reader's hardware failed. */
public class ReaderHwException extends Exception
{
	public ReaderHwException( String message )
	{
		super( message );
	}
}
