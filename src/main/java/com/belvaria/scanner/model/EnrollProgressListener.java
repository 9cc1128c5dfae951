/*
 * Relays enrollment progress to the process callback when one is set. It passes the eye index and
 * progress on but drops the totalEyes count the algorithm reports.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;

final class EnrollProgressListener implements AlgoListeners.OnEnrollProgressListener {
    private IrisEngineImpl model;

    EnrollProgressListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onEnrollProgress(int eyeIndex, int totalEyes, int progress) {
        if (this.model.processCallback != null) {
            this.model.processCallback.onEnrollProgress(eyeIndex, progress);
        }
    }
}
