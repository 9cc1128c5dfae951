package brisato.ccid;

/**
 * The reader's response profile for card mode 8: "P", the mode, the firmware version it is for.
 */
final class ResponseTable8
{
	/** For firmware 1.19 and later. */
	static final byte[] current = { 0x50, 8, 1, 19 };

	/** For older firmware. */
	static final byte[] legacy = { 0x50, 8, 1, 0 };
}
