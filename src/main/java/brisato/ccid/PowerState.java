package brisato.ccid;

/**
 * What the reader was last asked: a command to the card, a status query, or nothing since its
 * power changed; and when, so that an idle reader can be told from a busy one.
 */
public final class PowerState
{
	private static final int IDLE = 0, COMMAND = 1, STATUS = 2;

	private final Runnable onIdle;
	private final Object owner;
	/** Seconds without a command after which the reader counts as idle. */
	private final int idleSeconds;
	private int state;
	private long since;

	public PowerState( Runnable onIdle, Object owner, byte idleSeconds )
	{
		this.onIdle = onIdle;
		this.owner = owner;
		this.idleSeconds = idleSeconds & 0xff;
		reset();
	}

	public void reset()
	{
		state = IDLE;
		since = System.currentTimeMillis();
		if ( onIdle != null )
			onIdle.run();
	}

	public void beginCommand()
	{
		state = COMMAND;
		since = System.currentTimeMillis();
	}

	public void startStatus()
	{
		state = STATUS;
		since = System.currentTimeMillis();
	}

}
