/*
 * Handles the capture algorithm's exit by stopping the engine's algorithm first. Only then is the
 * capture callback, if set, told of the exit.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;

final class CaptureExitListener implements AlgoListeners.OnExitListener {
    private IrisEngineImpl model;

    CaptureExitListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onExit(boolean manualExit) {
        this.model.stopAlgo();
        if (this.model.captureCallback != null) {
            this.model.captureCallback.onAlgoExit();
        }
    }
}
