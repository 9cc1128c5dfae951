// Stand-in for the handheld's serial port and power library (cn.pda.serialport), which cannot be had
// here: it records the state each power rail and GPIO is set to.
package cn.pda.serialport;

import java.util.HashMap;
import java.util.Map;

public class SerialPort {
    /** By rail: "3.3V", "5V", "scan", "psam", "rfid"; true when on. */
    public static final Map<String, Boolean> power = new HashMap<>();
    /** By GPIO index; true when high. */
    public static final Map<Integer, Boolean> gpio = new HashMap<>();

    public void power3v3on() { power.put("3.3V", true); }
    public void power3v3off() { power.put("3.3V", false); }
    public void power_5Von() { power.put("5V", true); }
    public void power_5Voff() { power.put("5V", false); }
    public void scaner_poweron() { power.put("scan", true); }
    public void scaner_poweroff() { power.put("scan", false); }
    public void psam_poweron() { power.put("psam", true); }
    public void psam_poweroff() { power.put("psam", false); }
    public void rfid_poweron() { power.put("rfid", true); }
    public void rfid_poweroff() { power.put("rfid", false); }
    public void setGPIOhigh(int index) { gpio.put(index, true); }
    public void setGPIOlow(int index) { gpio.put(index, false); }
}
