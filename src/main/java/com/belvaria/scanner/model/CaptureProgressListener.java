/*
 * Relays capture progress to the capture callback when one is set. It passes the eye index and
 * progress on but drops the totalEyes count the algorithm reports.
 */
package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;

final class CaptureProgressListener implements AlgoListeners.OnCaptureProgressListener {
    private IrisEngineImpl model;

    CaptureProgressListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onCaptureProgress(int eyeIndex, int totalEyes, int progress) {
        if (this.model.captureCallback != null) {
            this.model.captureCallback.onCaptureProgress(eyeIndex, progress);
        }
    }
}
