package com.belvaria.scanner.model;

import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.irisalgo.util.EnrFeatrueStruct;

final class CaptureCompleteListener implements AlgoListeners.OnCaptureCompleteListener {
    private IrisEngineImpl model;

    CaptureCompleteListener(IrisEngineImpl engineModel) {
        this.model = engineModel;
    }

    @Override
    public final void onCaptureComplete(int errorCode, EnrFeatrueStruct leftFeature, EnrFeatrueStruct rightFeature, EnrFeatrueStruct bothFeature) {
        if (this.model.captureCallback != null) {
            this.model.captureCallback.onCaptureComplete(errorCode, leftFeature);
        }
        if (errorCode == 0) {
            this.model.flashState |= 2;
        } else {
            this.model.flashState |= 4;
        }
        this.model.stopAlgo();
    }
}
