package brisato.ccid;

/**
 * What the reader was last asked: a command to the card, a status query, or nothing since its
 * power changed.
 */
public final class PowerState
{
	private static final int IDLE = 0, COMMAND = 1, STATUS = 2;

	/** Run each time the power changes; may be null. */
	private final Runnable onReset;
	private int state;

	/** owner and idleSeconds are accepted for the callers' sake; neither is used. */
	public PowerState( Runnable onReset, Object owner, byte idleSeconds )
	{
		this.onReset = onReset;
		// So onReset also runs once while the object is built.
		reset();
	}

	public void reset()
	{
		state = IDLE;
		if ( onReset != null )
			onReset.run();
	}

	public void beginCommand()
	{
		state = COMMAND;
	}

	public void startStatus()
	{
		state = STATUS;
	}
}
