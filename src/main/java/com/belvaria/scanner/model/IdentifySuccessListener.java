/*
 * Forwards an identification result (matchResult, perId, sameConst) to the process callback. It
 * then sets flashState bit value 2 when matchResult is 0 and 4 otherwise, and stops the algorithm.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;

final class IdentifySuccessListener implements AlgoListeners.OnIdenSuccessListener {
    private IrisEngineImpl model;

    IdentifySuccessListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onIdenSuccess(int matchResult, int perId, int sameConst) {
        if (this.model.processCallback != null) {
            this.model.processCallback.onIdentifyComplete(matchResult, perId, sameConst);
        }
        if (matchResult == 0) {
            this.model.flashState |= 2;
        } else {
            this.model.flashState |= 4;
        }
        this.model.stopAlgo();
    }
}
