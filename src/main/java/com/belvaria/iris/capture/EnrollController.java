/*
 * Runs iris enrollment on top of the base capture flow. startEnroll starts the capture task and
 * then runs a RegisterInfoSaveTask built from that task on the same two-thread pool. The public
 * listeners are copied into the enroll task when startEnroll runs, so they have to be set before
 * it is called.
 */
package com.belvaria.iris.capture;

import android.content.Context;

import com.belvaria.ia.capture.RegisterInfoSaveTask;
import com.belvaria.sc.params.EnrollConfig;

/**
 * 虹膜注册采图
 */
public class EnrollController extends CaptureController {
    /**
     * 注册任务
     */
    private RegisterInfoSaveTask enrollTask = null;

    public AlgoListeners.OnEnrollProgressListener onEnrollProgress = null;
    public AlgoListeners.OnEnrollCompleteListener onEnrollComplete = null;
    public AlgoListeners.OnExitListener onEnrollExit = null;

    public EnrollController(Context context) {
        super(context);
    }

    public void startEnroll(EnrollConfig config) {
        /*call super function to start capture*/
        super.start(config.getWorkMode(), config.getIrisMode(), config.getForceCapture());

        // This has to follow super.start, which creates the captureTask this task is built from.
        enrollTask = new RegisterInfoSaveTask(captureTask, context, config);
        enrollTask.exitListener = onEnrollExit;
        enrollTask.progressListener = onEnrollProgress;
        enrollTask.enrollCompleteListener = onEnrollComplete;
        enrollTask.executeOnExecutor(executor);
    }

    @Override
    public void stop() {
        // The enroll task is stopped before the capture task it reads from, and super.stop then
        // clears captureTask.
        if(enrollTask != null) {
            enrollTask.requestStop();
            enrollTask.cancel(true);
            enrollTask = null;
        }

        super.stop();
    }

    @Override
    public boolean isStopped() {
        return super.isStopped() && enrollTask == null;
    }
}
