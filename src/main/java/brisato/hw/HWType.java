package brisato.hw;

/** How the reader is attached. */
public enum HWType
{
	/**
	 * The only type; isSupportedProduct refuses any other.
	 */
	eUSB
}
