/*
 * Switches the device's power rails and GPIO lines through one SerialPort instance, created when
 * the class loads and shared by every static method. The power methods take a comma-separated list
 * of names and make the matching on or off call for each name they recognize. Unrecognized names
 * are logged and then skipped. The GPIO methods pass the index straight through.
 */
package com.quanetia.android.biometric.core.utils;

import cn.pda.serialport.SerialPort;

/**
 * 专用机型的电源与GPIO控制
 */
public class HHDeviceControl {
	private static SerialPort mSerialPort = new SerialPort();
	/**
	 * 电源开
	 * @param powers
	 */
	public static void HHDevicePowerOn(String powers)
	{
		// The split does not trim spaces, so "3.3V, 5V" yields " 5V", which matches no branch and
		// is skipped.
		String [] temp=powers.split(",");
		for(int i = 0; i < temp.length; i++)
		{
			LogHelper.i("SerialPort Power=" + temp[i]);
			if("3.3V".equals(temp[i]))
			{
				mSerialPort.power3v3on();
			}
			else if("5V".equals(temp[i]))
			{
				mSerialPort.power_5Von();
			}
			else if("scan power".equals(temp[i]))
			{
				mSerialPort.scaner_poweron();
			}
			else if("psam power".equals(temp[i]))
			{
				mSerialPort.psam_poweron();
			}
			else if("rfid power".equals(temp[i]))
			{
				mSerialPort.rfid_poweron();
			}
		}
	}
	/**
	 * 电源关
	 * @param powers
	 */
	public static void HHDevicePowerOff(String powers)
	{
		// Parses the list the same way as power-on. Each recognized name here maps to the matching
		// off call.
		String [] temp=powers.split(",");
		for(int i = 0; i < temp.length; i++)
		{
			LogHelper.i("SerialPort Power=" + temp[i]);
			if("3.3V".equals(temp[i]))
			{
				mSerialPort.power3v3off();
			}
			else if("5V".equals(temp[i]))
			{
				mSerialPort.power_5Voff();
			}
			else if("scan power".equals(temp[i]))
			{
				mSerialPort.scaner_poweroff();
			}
			else if("psam power".equals(temp[i]))
			{
				mSerialPort.psam_poweroff();
			}
			else if("rfid power".equals(temp[i]))
			{
				mSerialPort.rfid_poweroff();
			}
		}
	}
	
	/**
	 * GPIO高电平
	 * @param index
	 */
	public static void HHDeviceGpioHigh(int index)
	{
		mSerialPort.setGPIOhigh(index);
	}
	
	/**
	 * GPIO低电平
	 * @param index
	 */
	public static void HHDeviceGpioLow(int index)
	{
		mSerialPort.setGPIOlow(index);
	}
}
