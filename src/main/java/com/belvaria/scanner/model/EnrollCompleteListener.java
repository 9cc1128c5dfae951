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
            this.model.processCallback.onEnrollComplete(errorCode, leftFeature);
        }
        if (errorCode == 0) {
            this.model.flashState |= 2;
        } else {
            this.model.flashState |= 4;
        }
        this.model.stopAlgo();
    }
}
