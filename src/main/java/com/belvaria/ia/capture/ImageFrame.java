/*
 * Holds one captured frame: capture metadata, eye-detection info, and the eye image bytes as
 * chunks tagged with a side mask. The constructor copies each non-null byte array into its own
 * chunk, so callers may reuse their buffers afterwards. SelectImageTask walks the chunks in list
 * order and uses only the chunks with masks 1 and 2.
 */
package com.belvaria.ia.capture;

import drarovex.algo.algorithm.EyeDetectionInfo;

import java.util.ArrayList;
import java.util.List;

public class ImageFrame {
    public final int frameIndex;
    // capture time
    public final long timestamp;
    public final int imageWidth;
    public final int imageHeight;
    public final int fullWidth;
    public final int fullHeight;
    public final int bgRow;
    public final int leftA;
    public final int leftB;
    public final int rightA;
    public final int rightB;
    public EyeDetectionInfo eyeDetectInfo;

    public List<ImageChunk> chunks = new ArrayList<>();

    public ImageFrame(long timestamp, int frameIndex, byte[] bytes1, byte[] bytes2, int imageWidth, int imageHeight,
            int bgRow, byte[] bytes3, int fullWidth, int fullHeight, int leftA, int leftB, int rightA, int rightB,
            EyeDetectionInfo eyeDetectInfo) {
        this.timestamp = timestamp;
        this.frameIndex = frameIndex;
        this.bgRow = bgRow;
        this.leftA = leftA;
        this.leftB = leftB;
        this.rightA = rightA;
        this.rightB = rightB;
        this.eyeDetectInfo = eyeDetectInfo;
        // A null array adds no chunk, so the list holds zero to three entries, kept in mask order
        // 1, 2, 4.
        synchronized (this) {
            if (bytes1 != null) {
                chunks.add(new ImageChunk(bytes1, 0x01));
            }
            if (bytes2 != null) {
                chunks.add(new ImageChunk(bytes2, 0x02));
            }
            if (bytes3 != null) {
                chunks.add(new ImageChunk(bytes3, 0x04));
            }
        }

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.fullWidth = fullWidth;
        this.fullHeight = fullHeight;
    }

    /**
     * One private copy of image bytes, plus the bit that records which constructor argument it
     * came from.
     */
    static final class ImageChunk {
        public final int sideMask;
        public final byte[] data;
        

        public ImageChunk(byte[] data, int side) {
            // Copying here means later changes to the caller's array do not alter the frame.
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, this.data.length);
            this.sideMask = side;
        }
    }
}
