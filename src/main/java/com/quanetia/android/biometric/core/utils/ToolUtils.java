/*
 * Formats bytes as upper-case hex strings, either a whole array or a slice, logs such strings when
 * the log level allows it, and turns an 8-bit grey buffer into an Android Bitmap.
 */
package com.quanetia.android.biometric.core.utils;

import android.graphics.Bitmap;

public class ToolUtils {
	private static final char[] HexCode = new char[] 
            { 			
				'0', '1', '2', '3', 
				'4', '5', '6', '7',
				'8', '9', 'a', 'b',
				'c','d', 'e', 'f' 
            };
	/**
	 * 将指定byte数组转换为16进制字符串
	 *
	 * @param inputBuf
	 *            byte[]
	 * @return String
	 */
	public static String bytesToHexString(byte[] inputBuf) {
		if (inputBuf == null)
		{
			return "";
		}
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < inputBuf.length; i++)
		{
			// Shifting a negative byte sign-extends it, and the mask keeps only the high nibble.
			// For example, byte 0xA5 (-91) gives 'a' here and '5' below.
			hexString.append(HexCode[(inputBuf[i] >>> 4) & 0x0f]);
			hexString.append(HexCode[inputBuf[i] & 0x0f]);
		}
		// The table holds lower-case digits, so this upper-cases the result, e.g. "a5" becomes
		// "A5".
		return hexString.toString().toUpperCase();
	}
	
	/**
	 * 将指定byte数组的一段转换为16进制字符串
	 *
	 * @param inputBuf
	 *            byte[]
	 * @param offset
	 * @param len
	 * @return String
	 */
	public static String bytesToHexString(byte[] inputBuf, int offset, int len) {
		// Returns "" for a null buffer, a negative offset, a len of zero or less, or a slice that
		// runs past the end.
		if (inputBuf == null ||  offset < 0 ||
				len <= 0 || (offset + len) > inputBuf.length)
		{
			return "";
		}
		StringBuilder hexString = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			hexString.append(HexCode[(inputBuf[(offset + i)] >>> 4) & 0x0f]);
			hexString.append(HexCode[inputBuf[(offset + i)] & 0x0f]);
		}
		return hexString.toString().toUpperCase();
	}
	
	public static void outputHexString(byte[] b) {
		// Nothing is logged at level 4 or higher.
		if (LogHelper.getLevel() < 4)
		{
			LogHelper.d("outputHexString : " + bytesToHexString(b));
		}
    }
	
	public static Bitmap renderCroppedGreyScaleBitmap(byte[] imBuf, int nWidth, int nHeight) {
		// Otherwise imBuf must hold at least nWidth*nHeight bytes, stored row by row.
		if (imBuf == null|| imBuf.length == 0) {
		    return null;
		}
			 
		int[] pix = new int[nWidth * nHeight]; 
		int index = 0, num = 0, pixelIndex = 0;
		for (int i = 0; i < nHeight; i++) {
			index = i * nWidth;
			for (int k = 0; k < nWidth; k++) {
				num = index + k;
			    pixelIndex = 0xff & imBuf[num];
				// A grey byte g becomes an opaque pixel with R=G=B=g. For example, 0x80 gives
				// 0xFF808080.
				pix[num] = 0xff000000| pixelIndex
				| (pixelIndex << 8) | (pixelIndex << 16);
			}
		}
		// RGB_565 keeps 5 or 6 bits per channel, so some close grey levels become the same colour.
		Bitmap bit = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
		bit.setPixels(pix, 0, nWidth, 0, 0, nWidth, nHeight);
		return bit;
	}
}
