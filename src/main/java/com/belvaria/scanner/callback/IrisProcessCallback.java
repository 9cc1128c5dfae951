package com.belvaria.scanner.callback;

import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.scanner.model.EyePosition;

/**
 * Receives enroll and identify task events; unlike IrisCaptureCallback, eye detection reports a
 * single eye position.
 */
public interface IrisProcessCallback {
    /**
     * Callback method when eye is detected
     * @param eyeDetected true if eye is detected, false otherwise
     * @param eyeInfo eye information
     * @param distance distance from camera to eye
     */
    void onEyeDetected(boolean eyeDetected, EyePosition eyeInfo, int distance);

    /**
     * Callback method when enroll stage complete
     * @param stage enroll stage
     * @param enrollResults enroll results
     */
    void onEnrollComplete(int stage, EnrFeatrueStruct enrollResults);

    /**
     * Callback method when identify result comes out
     * @param result identify result
     */
    void onIdentifyComplete(int result, int score, int matchResult);

    void onAlgoExit();

    void onUIStatusUpdate(int status);

    /**
     * Progress is reported as a value out of maxProgress.
     */
    void onEnrollProgress(int progress, int maxProgress);

    interface IRCaptureCallback extends IrisProcessCallback {

    }

    interface UVCCaptureCallback extends IrisProcessCallback {

    }
}
