/*
 * Runs eye detection on its own thread and takes one frame at a time. setData copies a frame under
 * the lock and marks it ready. run polls every 10 ms, takes a snapshot of the pending frame, calls
 * DnSmpDetect.detectEye and stores the outcome in the public result fields. While a frame is
 * pending, setData refuses new ones, so the buffer is never overwritten during detection.
 * stopThread ends the loop after the current pass.
 */
package com.belvaria.ia.capture;

import com.belvaria.iris.capture.CaptureController;
import com.belvaria.ia.eye.EyeRegion;

import drarovex.algo.algorithm.EyeDetectionInfo;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs eye detection on one frame at a time, handed over through setData; results are left in
 * detectResult, leftEyeRegion and rightEyeRegion.
 */
public class ImageDetectThread extends Thread {

    /**
     * Written by run while it holds the lock. A failed detection sets detectResult to null.
     */
    public EyeDetectionInfo detectResult = null;
    public EyeRegion leftEyeRegion = null;
    public EyeRegion rightEyeRegion = null;
    private volatile boolean running = true;
    /**
     * True from a successful setData until run is done with that frame. setData refuses frames
     * while it is true.
     */
    private boolean dataReady = false;
    private ReentrantLock lock = new ReentrantLock();
    private byte[] data = null;
    private int width = 0;
    private int height = 0;
    private int angle = 0;
    private float roiX = 0;
    private float roiY = 0;
    private float roiW = 0;
    private float roiH = 0;
    private CaptureController detectParams = null;
    private DnSmpDetect detector = null;

    /**
     * A detection already in progress still completes, and the loop exits the next time it checks
     * running.
     */
    public boolean stopThread() {
        lock.lock();
        detectParams = null;
        detector = null;
        lock.unlock();

        running = false;

        return false;
    }

    /**
     * Returns false and drops the frame while the previous one is still pending. A null detector
     * or detectParams keeps the stored one, but run clears both after each frame, so passing null
     * afterwards makes run discard the frame.
     */
    public boolean setData(byte[] gray, int width, int height, int angle, boolean mirror,
            float roiX, float roiY, float roiW, float roiH,
            CaptureController detectParams, DnSmpDetect detector) {
        lock.lock();
        if (dataReady) {
            lock.unlock();
            return false;
        }
        if (detector != null) {
            this.detector = detector;
        }   
        if (detectParams != null) {
            this.detectParams = detectParams;
        }
        // The buffer is sized by the first frame, and again whenever the frame size changes.
        if (data == null || data.length != width * height) {
            data = new byte[width * height];
        }
        // Copies width*height bytes, so gray must hold at least that many; a 640x480 frame needs
        // 307200.
        System.arraycopy(gray, 0, data, 0, data.length);

        this.width = width;
        this.height = height;
        this.angle = angle;
        this.roiX = roiX;
        this.roiY = roiY;
        this.roiW = roiW;
        this.roiH = roiH;
        this.dataReady = true;

        lock.unlock();

        return true;
    }

    @Override
    public void run() {
        while (running) {
            if (dataReady) {
                lock.lock();

                // Taking the snapshot under the lock keeps the buffer, size, angle and ROI from
                // the same setData call.
                byte[] data = this.data;
                int width = this.width;
                int height = this.height;
                int angle = this.angle;
                float roiX = this.roiX;
                float roiY = this.roiY;
                float roiW = this.roiW;
                float roiH = this.roiH;
                DnSmpDetect detector = this.detector;
                CaptureController detectParams = this.detectParams;

                lock.unlock();

                // Without a detector or parameters the frame is discarded undetected, and the
                // previous results stay in place.
                if (detectParams == null || detector == null) {
                    dataReady = false;
                    continue;
                }
                // The lock is held for the whole detection, so a concurrent setData or stopThread
                // blocks until detectEye returns.
                lock.lock();
                detectResult = detector.detectEye(data, width, height, angle, roiX, roiY, roiW, roiH,
                        detectParams); 
                // A null result keeps the previous leftEyeRegion and rightEyeRegion.
                if (detectResult != null) {
                    leftEyeRegion = new EyeRegion(detectResult.lBgR, detectResult.lBgC, detectResult.lROIH, detectResult.lROIW, detectResult.lImFlag, detectResult.lIrisRow, detectResult.lIrisCol, detectResult.lIrisRadius);
                    rightEyeRegion = new EyeRegion(detectResult.rBgR, detectResult.rBgC, detectResult.rROIH, detectResult.rROIW, detectResult.rImFlag, detectResult.rIrisRow, detectResult.rIrisCol, detectResult.rIrisRadius);
                }
                // Because these are cleared, the next frame needs a non-null detector and
                // detectParams from setData. dataReady is cleared last and still under the lock,
                // so setData cannot store a new frame before the result fields are final.
                this.detector = null;
                this.detectParams = null;
                dataReady = false;
                lock.unlock();
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                    // If I catch the exception, I should reset the interrupted flag, and end the loop
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }
}
