/*
 * Wraps the native image routines: mirroring through a native library loaded with the class,
 * rendering a channel region into an int bitmap array, and lossless JPEG 2000 compression of
 * grayscale bytes given a PGM header.
 */
package com.drarovex.scanner.util;

import drarovex.algo.algorithm.irIrisRecognition;

import jj2000.j2k.Jpeg2000;

public class ImageUtil {
    static {
        // nativeImageMirror links only after this library loads, so class initialization fails if
        // it is absent.
        System.loadLibrary("Image");
    }

    public static native int nativeImageMirror(byte[] src, byte[] dst, int width, int height, boolean mirror);

    /**
     * For example, orientation 90 reaches the native call as 270, while 0 stays 0 through the
     * modulo.
     */
    public static void getBitmap8888(byte[] imageData, int width, int height, int imageWidth,
                                     int imageHeight, int outWidth, int outHeight, int[] bmp,
                                     int orientation, int channel) {
        // The native call expects the counter-rotation of the given orientation.
        irIrisRecognition.IKIRYChannelROIToBitmap8888(imageData, width, height, imageWidth,
                imageHeight, outWidth, outHeight, bmp, (360 - orientation) % 360, 1, channel);
    }

    public static byte[] compress(byte[] data, int width, int height) {
        // Locking on the class makes concurrent compress calls run one at a time.
        synchronized (ImageUtil.class) {
            // The raw bytes carry no dimensions; the PGM header supplies width and height to the
            // encoder.
            byte[] raw = Jpeg2000.addPGMHeader(data, width, height);
            return Jpeg2000.getInstance().compressWithLossless(raw, ".pgm");
        }
    }
}
