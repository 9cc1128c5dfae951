package com.belvaria.iris.capture;

import android.content.Context;

import com.belvaria.ia.capture.ImageFrame;
import com.belvaria.ia.capture.SelectImageTask;
import com.belvaria.ia.capture.SingleSlotQueue;

import drarovex.algo.algorithm.EyeDetectionInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 控制采图的流程
 */
public abstract class CaptureController {
    /**
     * 采图任务的线程池
     */
    protected ExecutorService executor = null;

    /**
     * 优选图获取的线程
     */
    protected SelectImageTask captureTask = null;

    /**
     * 帧缓冲
     */
    protected SingleSlotQueue<ImageFrame> frameBuffer = null;

    /**
     * Activity上下文
     */
    protected Context context;


    /**
     * Two threads are used: one for the capture task and one for the enroll or identify task
     * started alongside it. The shutdown listener stops this pool when capture exits, so start makes
     * a fresh one for a later run on the same controller.
     */
    public CaptureController(Context context) {
        executor = Executors.newFixedThreadPool(2);
        this.context = context;

        if(frameBuffer == null)
            frameBuffer = new SingleSlotQueue<ImageFrame>();
    }

    public void pushFrame(byte[] iBuffer, int iris_num, int imgLen, int imgWidth, int left, int top, int right, int bottom,
                          byte[] rBuffer, byte[] gBuffer, int exp, EyeDetectionInfo info) {

        // 只接受尺寸符合的帧
        if((rBuffer != null && rBuffer.length == 307200)
                || (gBuffer != null && gBuffer.length == 307200)
                || (iBuffer != null && iBuffer.length == 128640)) {

            ImageFrame frame = new ImageFrame(System.currentTimeMillis(), iris_num,
                    rBuffer, gBuffer, 640, 480, exp, iBuffer, imgWidth, imgLen, left, top, right, bottom, info);

            // The single-slot queue holds only the latest frame.
            frameBuffer.put(frame);
        }
    }

    /**
     * 清空帧缓冲
     */
    public void clearFrames() {
        frameBuffer.clear();
    }

    /***
     * 开始采图，由子类自定义采图参数
     */
    public void start(int workMode, int irisMode, boolean forceCapture) {
        // Clears the buffer so the new task does not process frames left over from a previous run.
        clearFrames();
        if (executor.isShutdown())
            executor = Executors.newFixedThreadPool(2);

        captureTask = new SelectImageTask(context, frameBuffer, workMode, irisMode, forceCapture);
        captureTask.exitListener = new ExecutorShutdownListener(this);
        captureTask.executeOnExecutor(executor);
    }

    public void stop() {
        if(captureTask != null) {
            captureTask.quitSelectedImage();
            captureTask.requestStop();
            captureTask.cancel(true);
            captureTask = null;
        }
    }

    public boolean isStopped() {
        return captureTask == null;
    }
}
