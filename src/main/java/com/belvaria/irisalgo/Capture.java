/*
 * Runs an iris capture in two stages: the inherited controller starts its capture task, and a
 * CaptureSaveTask built on that task runs on the inherited executor and reports through the three
 * public listeners. stop takes both stages down, and isStopped is true only once both are gone.
 */
package com.belvaria.irisalgo;

import android.content.Context;

import com.belvaria.ia.capture.CaptureSaveTask;
import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.iris.capture.CaptureController;
import com.belvaria.scanner.settings.CaptureConfig;

/**
 * 虹膜采图：采集指定眼睛的图像并生成模板
 */
public class Capture extends CaptureController {
    /**
     * 采集任务
     */
    private CaptureSaveTask captureSaveTask = null;

    public AlgoListeners.OnCaptureProgressListener onCaptureProgress = null;
    public AlgoListeners.OnCaptureCompleteListener onCaptureComplete = null;
    public AlgoListeners.OnExitListener onCaptureExit = null;

    public Capture(Context context) {
        super(context);
    }

    /**
     * Listeners must be assigned before this call, because they are copied into the task here.
     */
    public void start(CaptureConfig config) {
        super.start(config.getWorkMode(), config.getIrisMode(), config.isForceCapture());
        // Built only after super.start, so it takes the inherited captureTask as that call left
        // it.
        captureSaveTask = new CaptureSaveTask(captureTask, context, config);
        captureSaveTask.onExitListener = onCaptureExit;
        captureSaveTask.onCaptureProgressListener = onCaptureProgress;
        captureSaveTask.onCaptureCompleteListener = onCaptureComplete;
        captureSaveTask.executeOnExecutor(executor);
    }

    @Override
    public void stop() {
        // The capture task is stopped before the image selection task it reads from.
        if (captureSaveTask != null) {
            captureSaveTask.requestStop();
            captureSaveTask.cancel(true);
            // Clearing the field lets isStopped report true and makes a repeated stop skip this
            // block.
            captureSaveTask = null;
        }
        super.stop();
    }

    @Override
    public boolean isStopped() {
        return super.isStopped() && captureSaveTask == null;
    }
}
