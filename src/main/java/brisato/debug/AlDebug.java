package brisato.debug;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The library's trace: the latest records of Debug, newest last, also sent to the Android log.
 */
public final class AlDebug
{
	private static final int KEPT = 200;
	private static final AlDebug instance = new AlDebug();

	private final ArrayDeque<String> records = new ArrayDeque<>();

	public static AlDebug getInstance()
	{
		return instance;
	}

	final synchronized void record( String text )
	{
		// At most 200 records are kept; the oldest is dropped first.
		if ( records.size() == KEPT )
			records.removeFirst();
		records.addLast( text );
		Log.v( "brisato", text );
	}

	public synchronized List<String> getRecords()
	{
		// A copy, so callers read it without holding the lock.
		return new ArrayList<>( records );
	}
}
