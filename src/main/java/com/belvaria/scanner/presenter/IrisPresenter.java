/*
 * Wraps one IrisEngineImpl behind a process-wide presenter that forwards each task and data call
 * to it. The two-argument getInstance creates the presenter once with double-checked locking,
 * while the no-argument form only returns it and throws if none exists. Start methods translate
 * the caller's IrisConfig options into the engine's config objects before handing them to the
 * engine. After release, every method of that presenter does nothing or returns a default, and a
 * new two-argument getInstance call builds a fresh engine.
 */
package com.belvaria.scanner.presenter;

import android.content.Context;

import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.callback.IrisCaptureCallback;
import com.belvaria.scanner.callback.IrisProcessCallback;
import com.belvaria.scanner.model.IrisEngine;
import com.belvaria.scanner.model.IrisEngineImpl;
import com.belvaria.scanner.settings.CaptureConfig;
import com.belvaria.sc.params.EnrollConfig;
import com.belvaria.sc.params.IdentifyConfig;

/**
 * 虹膜开放接口，可通过 @link{IrisPresenter#getInstance} 获取单例
 * 基本流程
 * 1、第一次调用 @link{IrisPresenter#getInstance(Context context, CameraPreviewCallback previewCallback)}
 * * 用来与设备关联，后面可用 @link{IrisPresenter#getInstance()} 获取即可
 * 2、选择 start + Task的方式进行操作
 * 3、增注册完可以使用 @link{IrisPresenter#setIrisData} 设置算法提取的特征数据
 * 4、此IrisPresenter单例用完之后，最后可调用一次 @link{IrisPresenter#release()} 方法，以释放资源
 *
 * @link{IIrisPresenter}
 */
public final class IrisPresenter implements IIrisPresenter {
    /**
     * volatile makes the fully built presenter visible to threads that read the field outside the
     * lock in getInstance.
     */
    private static volatile IrisPresenter instance;
    private IrisEngine engine;

    /**
     * 获取IrisPresenter单例对象，未初始化时抛出异常，应首先调用
     * @link{IrisPresenter#getInstance(Context context, CameraPreviewCallback previewCallback)} 关联设备
     */
    public static IrisPresenter getInstance() {
        // This is also true after release clears the field, so callers must go through the
        // two-argument form again.
        if (instance == null) {
            throw new IllegalStateException("The method IrisPresenter.getInstance(Context context, CameraPreviewCallback " +
                    "previewCallback) should be called first");
        }

        return instance;
    }

    /**
     * 获取IrisPresenter单例对象
     */
    public static IrisPresenter getInstance(final Context context, final CameraPreviewCallback previewCallback) {
        // Once an instance exists, later context and callback arguments are ignored and the first
        // engine is kept.
        if (instance == null) {
            synchronized (IrisPresenter.class) {
                if (instance == null) {
                    instance = new IrisPresenter(context, previewCallback);
                }
            }
        }

        return instance;
    }

    private IrisPresenter(final Context context, final CameraPreviewCallback previewCallback) {
        // Only the application context is passed on, so the long-lived singleton holds no
        // reference to the caller's shorter-lived context.
        final Context appContext = context.getApplicationContext();
        engine = new IrisEngineImpl(appContext, previewCallback);
    }


    @Override
    public void startEnroll(IrisConfig.EnrollConfig config, IrisProcessCallback callback) {
        // engine is null only after release. Starting a task then does nothing, and the callback
        // is never called.
        if (engine == null) {
            return;
        }

        // The caller's options go into the algorithm's own EnrollConfig, a different class from
        // IrisConfig.EnrollConfig. Work mode comes from the static constant, not from the caller.
        EnrollConfig enrollConfig = EnrollConfig.getInstance()
                .setWorkMode(IrisConfig.EnrollConfig.workMode) // 工作模式
                .setIrisMode(config.irisMode)
                .setIrisNeedCount(config.irisNeedCount)
                .setOverTime(config.overTime) // 超时
                .setReserve(config.reserve);
        engine.doEnrollTask(enrollConfig, callback);
    }


    @Override
    public void startIdentify(IrisConfig.IdentifyConfig config, IrisProcessCallback callback) {
        if (engine == null) {
            return;
        }

        // Work mode 1 comes from the static constant. Identify has no irisNeedCount to copy.
        IdentifyConfig identifyConfig = IdentifyConfig.getInstance()
                .setWorkMode(IrisConfig.IdentifyConfig.workMode)
                .setIrisMode(config.irisMode)
                .setOverTime(config.overTime)
                .setReserve(config.reserve);
        engine.doIdentifyTask(identifyConfig, callback);
    }

    @Override
    public void startCapture(IrisConfig.CaptureConfig config, IrisCaptureCallback callback) {
        if (engine == null) {
            return;
        }
        CaptureConfig captureConfig = CaptureConfig.getInstance()
                .setWorkMode(IrisConfig.CaptureConfig.workMode)
                .setIrisMode(config.irisMode)
                .setIrisNeedCount(config.irisNeedCount)
                .setOverTime(config.overTime)
                .setReserve(config.reserve);
        // The four thresholds are assigned as public fields on the object the setter chain
        // returned.
        captureConfig.thresholdFocusScore = config.thresholdFocusScore;
        captureConfig.thresholdIrisDiameterLower = config.thresholdIrisDiameterLower;
        captureConfig.thresholdIrisDiameterUpper = config.thresholdIrisDiameterUpper;
        captureConfig.thresholdPercentVisible = config.thresholdPercentVisible;
        engine.doCaptureTask(captureConfig, callback);
    }

    @Override
    public void stopAlgo() {
        if (engine == null) {
            return;
        }

        engine.stopAlgo();
    }


    @Override
    public void release() {
        if (engine == null) {
            return;
        }
        // The engine is released before both fields are cleared. Afterward getInstance() throws,
        // and this object's methods return defaults.
        engine.release();
        instance = null;
        engine = null;
    }

    @Override
    public void setIrisData(FeatureList left, FeatureList right, FeatureList both) {
        if (engine == null) {
            return;
        }

        engine.setIrisData(left, right, both);
    }

    @Override
    public void setIrisData(FeatureList singleIris) {
        if (engine == null) {
            return;
        }

        engine.setIrisData(singleIris);
    }

    @Override
    public boolean isActive() {
        if (engine == null) {
            return false;
        }
        // Returns false after release, whatever the camera state.
        return engine.isActive();
    }

    @Override
    public void resume() {
        if (engine == null) {
            return;
        }
        engine.resume();
    }

    @Override
    public void pause() {
        if (engine == null) {
            return;
        }
        engine.pause();
    }

    @Override
    public int matchIdentity(byte[] iris) {
        if (engine == null) {
            // 0xFFFFFFFF is the int value -1, returned when the presenter has been released.
            return 0xFFFFFFFF;
        }

        return engine.matchIdentity(iris);
    }

    @Override
    public void updateReserveInfo(int reserve) {
        if (engine == null) {
            return;
        }

        engine.updateReserveInfo(reserve);
    }

    @Override
    public void saveImage(boolean isSaveImg) {
        if (engine == null) {
            return;
        }

        engine.saveImage(isSaveImg);
    }

    @Override
    public long checkCompatibility(byte[] hObject, byte[] sGallery, long hFeatureSize, long[] result) {
        if(engine == null){
            // -1 is returned when the presenter has been released; otherwise the engine's result
            // is passed back.
            return -1;
        }

        return engine.checkCompatibility(hObject,sGallery,hFeatureSize,result);
    }

    @Override
    public byte[] generateTemplateFromImage(byte[] irisImage , int irisLength){
        if(engine == null){
            // Returns null when the presenter has been released.
            return null;
        }

        return engine.generateTemplateFromImage(irisImage,irisLength);
    }
}
