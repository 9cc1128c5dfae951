/*
 * Runs iris identification on top of the base capture flow, matching against three feature lists
 * supplied at construction. start begins capture with forced capture off, then runs an
 * IrisIdenSaveTask on the same pool. The success and exit listeners are copied into that task at
 * start, so they have to be set before start is called.
 */
package com.belvaria.iris.capture;

import android.content.Context;

import com.belvaria.ia.capture.IrisIdenSaveTask;
import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.sc.params.IdentifyConfig;

public class IdentifyController extends CaptureController {
    /**
     * 识别任务
     */
    private IrisIdenSaveTask identifyTask = null;

    /**
     * 识别成功或者识别完毕监听器
     */
    public AlgoListeners.OnIdenSuccessListener onIdenSuccess = null;
    public AlgoListeners.OnExitListener onIdenExit = null;

    private FeatureList primaryFeatures;
    private FeatureList secondaryFeatures;
    private FeatureList tertiaryFeatures;

    public IdentifyController(Context context,
                              FeatureList primaryFeatures,
                              FeatureList secondaryFeatures,
                              FeatureList tertiaryFeatures) {
        super(context);

        this.primaryFeatures = primaryFeatures;
        this.secondaryFeatures = secondaryFeatures;
        this.tertiaryFeatures = tertiaryFeatures;
    }

    /**
     * Unlike enrollment, forceCapture is always false here and never comes from the config.
     */
    public void start(IdentifyConfig config) {
        /*call super function to start capture*/
        super.start(config.getWorkMode(), config.getIrisMode(), false);

        // This is built after super.start so that captureTask refers to the capture task just
        // created.
        identifyTask = new IrisIdenSaveTask(context, captureTask, primaryFeatures, secondaryFeatures, tertiaryFeatures, config);
        identifyTask.exitListener = onIdenExit;
        identifyTask.identSuccessListener = onIdenSuccess;

        identifyTask.executeOnExecutor(executor);
    }

    @Override
    public void stop() {
        // The identify task is stopped first, then super.stop stops the capture task it consumes.
        if(identifyTask != null) {
            identifyTask.requestStop();
            identifyTask.cancel(true);
            identifyTask = null;
        }

        super.stop();
    }

    @Override
    public boolean isStopped() {
        // Returns true only after stop has cleared both tasks; a task that ends on its own does
        // not clear its field.
        return super.isStopped() && identifyTask == null;
    }
}
