/*
 * Handles the algorithm's exit event. The process callback, if set, is told of the exit before the
 * engine's algorithm is stopped, so it runs while the engine is still unstopped.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;

final class AlgoExitListener implements AlgoListeners.OnExitListener {
    private IrisEngineImpl model;

    AlgoExitListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onExit(boolean manualExit) {
        if (this.model.processCallback != null) {
            this.model.processCallback.onAlgoExit();
        }
        this.model.stopAlgo();
    }
}
