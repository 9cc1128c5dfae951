/*
 * Reports a capture task's events to the integrator. IrisEngineImpl.detectEyes calls onEyeDetected
 * with both eyes and the distance when an eye is found, and calls onUIStatusUpdate on every frame;
 * completion, progress and exit are separate events. The two nested subtypes add no methods.
 */
package com.belvaria.scanner.callback;

import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.scanner.model.EyePosition;

public interface IrisCaptureCallback {
    void onEyeDetected(boolean isEyeDetected, EyePosition leftEye, EyePosition rightEye, int distance);

    void onCaptureComplete(int captureStatus, EnrFeatrueStruct captureResults);

    void onAlgoExit();

    void onUIStatusUpdate(int status);

    void onCaptureProgress(int progress, int maxProgress);

    interface IRCaptureCallback extends IrisCaptureCallback {

    }

    interface UVCCaptureCallback extends IrisCaptureCallback {

    }
}
