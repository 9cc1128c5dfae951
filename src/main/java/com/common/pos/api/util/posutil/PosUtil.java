/*
 * Exposes native calls that switch power to POS peripherals, loaded from the posutil library when
 * the class initializes. Each call takes an on/off flag (the constants are 1 and 0) and returns
 * the native result. Being synchronized static methods, they run one at a time under the class
 * lock.
 */
package com.common.pos.api.util.posutil;

public class PosUtil {

	public final static int PRINTER_POWER_ON = 1;
	public final static int PRINTER_POWER_OFF = 0;
	public final static int FINGERPRINT_POWER_ON = 1;
	public final static int FINGERPRINT_POWER_OFF = 0;
	public final static int IDCARD_POWER_ON = 1;
	public final static int IDCARD_POWER_OFF = 0;
	public final static int RFID_POWER_ON = 1;
	public final static int RFID_POWER_OFF = 0;
	

	public synchronized native static int setPrinterPower(int isOn);
	public synchronized native static int setFingerPrintPower(int isOn);
	public synchronized native static int setIcCardPower(int isOn);
	public synchronized native static int setIdCardPower(int isOn);
	public synchronized native static int setIdCardPower2(int isOn);
	public synchronized native static int setRfidPower(int isOn);
	public synchronized native static int setPsamCardPower(int isOn);
	
	static {
		// If the library cannot be loaded, class initialization fails and none of these methods
		// can be called.
		System.loadLibrary("posutil");
	}
}
