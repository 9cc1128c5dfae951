/*
 * Forwards a finished enrollment's per-eye results to the process callback, records success or
 * failure in the engine's flashState bits, and then stops the algorithm.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.irisalgo.util.EnrFeatrueStruct;

final class EnrollCompleteListener implements AlgoListeners.OnEnrollCompleteListener {
    private IrisEngineImpl model;

    EnrollCompleteListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onEnrollComplete(int errorCode, EnrFeatrueStruct leftFeature, EnrFeatrueStruct rightFeature, EnrFeatrueStruct bothFeature) {
        if (this.model.processCallback != null) {
            // One call for each eye that has templates (told apart by ImgType), or one with
            // the left result when neither has.
            if (rightFeature == null || rightFeature.enrCount == 0 || leftFeature.enrCount > 0) {
                // With left 3 and right 0 templates there is one call, with left. With left 0 and
                // right 2 there is one call, with right. With both at 2 there are two calls, left
                // first.
                this.model.processCallback.onEnrollComplete(errorCode, leftFeature);
            }
            if (rightFeature != null && rightFeature.enrCount > 0) {
                this.model.processCallback.onEnrollComplete(errorCode, rightFeature);
            }
        }
        // errorCode 0 sets bit value 2 and any other code sets 4. The bits are ORed in, so bits
        // already set in flashState stay set.
        if (errorCode == 0) {
            this.model.flashState |= 2;
        } else {
            this.model.flashState |= 4;
        }
        this.model.stopAlgo();
    }
}
