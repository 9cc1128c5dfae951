package com.quanetia.android.biometric.core.utils;

import android.util.Log;

/**
 * The library's log, under the tag "biometric"; messages below the level (android.util.Log's
 * numbers, INFO by default) are left out.
 */
public class LogHelper {
	private static final String TAG = "biometric";
	/**
	 * This is an android.util.Log priority: DEBUG 3, INFO 4, WARN 5, ERROR 6.
	 */
	private static final int level = Log.INFO;

	public static int getLevel() {
		return level;
	}

	public static void d(String message) {
		// While level is INFO (4), DEBUG (3) is below it, so this never logs.
		if (level <= Log.DEBUG) Log.d(TAG, message);
	}

	public static void i(String message) {
		if (level <= Log.INFO) Log.i(TAG, message);
	}

	public static void w(String message) {
		if (level <= Log.WARN) Log.w(TAG, message);
	}

	public static void e(String message) {
		if (level <= Log.ERROR) Log.e(TAG, message);
	}
}
