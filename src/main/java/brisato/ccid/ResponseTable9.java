package brisato.ccid;

/**
 * The reader's response profile for card mode 9: "P", the mode, the firmware version it is for.
 */
final class ResponseTable9
{
	/** For firmware 1.19 and later. */
	static final byte[] current = { 0x50, 9, 1, 19 };

	/** For older firmware. */
	static final byte[] legacy = { 0x50, 9, 1, 0 };
}
