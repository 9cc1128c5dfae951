/*
 * Loads the native Encrypt library on class initialization and exposes its one native init call.
 */
package com.belvaria.scanner.jni;

public class JniEncrypt {
    static {
        System.loadLibrary("Encrypt");
    }
	public static native int encryptInitAVT();
}
