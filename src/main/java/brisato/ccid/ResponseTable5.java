package brisato.ccid;

/**
 * The reader's response profile for card mode 5: "P", the mode, the firmware version it is for.
 */
final class ResponseTable5
{
	/** For firmware 1.19 and later. */
	static final byte[] current = { 0x50, 5, 1, 19 };

	/** For older firmware. */
	static final byte[] legacy = { 0x50, 5, 1, 0 };
}
