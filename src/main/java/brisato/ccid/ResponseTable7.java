package brisato.ccid;

/**
 * The reader's response profile for card mode 7: "P", the mode, the firmware version it is for.
 */
final class ResponseTable7
{
	/** For firmware 1.19 and later. */
	static final byte[] current = { 0x50, 7, 1, 19 };

	/** For older firmware. */
	static final byte[] legacy = { 0x50, 7, 1, 0 };
}
