/*
 * Handles the algorithm's exit event by stopping the engine's algorithm first. Only then is the
 * process callback, if set, told of the exit, so it sees the engine already stopped.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;

final class AlgoStopExitListener implements AlgoListeners.OnExitListener {
    private IrisEngineImpl model;

    AlgoStopExitListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onExit(boolean manualExit) {
        this.model.stopAlgo();
        if (this.model.processCallback != null) {
            this.model.processCallback.onAlgoExit();
        }
    }
}
