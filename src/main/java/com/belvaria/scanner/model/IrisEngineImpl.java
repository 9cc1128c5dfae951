/*
 * Runs iris capture, enrollment and identification tasks over the camera and a native recognition
 * library, and also matches or builds templates directly. Each do*Task call configures the shared
 * eye detector, starts the preview and flash LED, and launches one controller as currentTask;
 * calling again while one runs only stops it. The static helpers detectEyes and removeBlink
 * process a preview frame: they report eye positions and UI status to whichever callbacks are set
 * and forward a blink-filtered image. stopAlgo, pause and release undo this work, keeping the
 * preview or LED as the reserve bits say.
 */
package com.belvaria.scanner.model;

import android.content.Context;
import android.util.Log;

import com.belvaria.iris.capture.CaptureController;
import com.belvaria.iris.capture.EnrollController;
import com.belvaria.iris.capture.IdentifyController;
import com.belvaria.ia.capture.DnSmpDetect;
import com.belvaria.ia.capture.ImageDetectThread;
import com.belvaria.irisalgo.Capture;
import com.belvaria.irisalgo.bean.IKEnrIdenStatus;
import com.belvaria.irisalgo.util.Config;
import com.belvaria.irisalgo.util.IKALGConstant;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.scanner.callback.CameraPreviewCallback;
import com.belvaria.scanner.callback.IrisCaptureCallback;
import com.belvaria.scanner.callback.IrisProcessCallback;
import com.belvaria.scanner.listener.PreviewFrameListener;
import com.belvaria.scanner.settings.CaptureConfig;
import com.belvaria.sc.params.EnrollConfig;
import com.belvaria.sc.params.IdentifyConfig;

import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.IrisMatchIndex;
import drarovex.algo.algorithm.JRemoveBlinkInfoArray;
import drarovex.algo.algorithm.irIrisRecognition;

/**
 * IrisManager, entry class, providing some useful interface methods for application layer to
 * leverage.
 */
public class IrisEngineImpl implements IrisEngine {

    /**
     * Non-null while a capture, enroll or identify task runs. isActive reports this, the do*Task
     * methods will not start a second task, and stopAlgo stops the task and clears this field.
     */
    CaptureController currentTask = null;
    int previewHeight = 0;
    int previewWidth = 0;

    int flashState = 0;

    /**
     * Reserve bits from the latest config or updateReserveInfo: bit 0 keeps the preview running
     * and bit 1 keeps the flash LED on when stopAlgo runs; e.g. 3 keeps both and 0 turns both off.
     */
    private int reserveFlags = 0;
    /**
     * Cleared by stopAlgo and stopRunning, and set again when an enroll or identify task starts;
     * starting a capture task does not set it.
     */
    boolean running = true;

    /**
     * Built with this engine and handed to CameraManager whenever the camera is fetched, so camera
     * frames reach this engine.
     */
    private PreviewFrameListener previewListener = new PreviewFrameProcessor(this);

    /**
     * Application context
     */
    private Context context;

    /**
     * IrisProcessCallback
     */
    IrisProcessCallback processCallback;

    /**
     * IrisCaptureCallback
     */
    IrisCaptureCallback captureCallback;

    /**
     * Camera preview dispatched to integrator
     */
    CameraPreviewCallback previewCallback;

    /**
     * Eye detector configured for each task
     */
    DnSmpDetect smpDetector;

    /**
     * Camera preview rotation angle
     */
    int rotateAngle;

    ImageDetectThread eyeDetectThread;

    /**
     * Image data
     */
    byte[] scratchBuffer, blinkBuffer, blinkFreeBuffer;

    /**
     * Enrolled iris templates used by matchIdentity
     */
    private FeatureList enrolledFeatures;

    /**
     * Template lists from the three-argument setIrisData, passed as they are to each new
     * IdentifyController. They are separate from enrolledFeatures, which only matchIdentity reads.
     */
    private FeatureList firstFeatureList;
    private FeatureList secondFeatureList;
    private FeatureList thirdFeatureList;

    /**
     * Camera instance
     */
    private CameraManager cameraController;

    private IdentifyConfig identifyConfig;
    private EnrollConfig enrollConfig;
    private CaptureConfig captureConfig;

    /**
     * IrisEngineImpl instance constructor
     *
     * @param context Application context
     */
    public IrisEngineImpl(Context context, CameraPreviewCallback callback) {
        // get app context
        this.context = context.getApplicationContext();

        previewCallback = callback;

        // Initialize image process natives
        smpDetector = DnSmpDetect.getInstance(this.context);

        // Initialize image detect thread
        eyeDetectThread = new ImageDetectThread();
        eyeDetectThread.start();

        // Initialize camera
        if (!EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70)) {
            // On every device but CW_C70 the camera opens once here and stays open until release.
            // On CW_C70, resume opens it and pause releases it, so resume must come before any
            // task.
            cameraController = CameraManager.getInstance(this.context, previewCallback,
                    previewListener);
            cameraController.openCamera();
        }
    }

    static void clearRotateAngle(IrisEngineImpl engine) {
        engine.rotateAngle = 0;
    }

    @Override
    public void resume() {
        if (EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70)) {
            cameraController = CameraManager.getInstance(context, previewCallback, previewListener);
            cameraController.openCamera();
        }
        // On CW_C70 the camera is fetched and opened first, because pause released it and cleared
        // the field.
        cameraController.reconnect();
    }

    @Override
    public void pause() {
        // Make sure that algorithm task is stopped
        stopAlgo();

        // Disable camera
        cameraController.pause();

        // On CW_C70 the camera is fully released and the field nulled. stopAlgo tolerates the
        // null, but starting a task or calling updateReserveInfo needs resume first.
        if (EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70)) {
            cameraController.release();
            cameraController = null;
        }
    }

    @Override
    public void setIrisData(FeatureList irisFeatureList) {
        enrolledFeatures = irisFeatureList;
    }

    @Override
    synchronized public int matchIdentity(byte[] testIrisData) {
        // A missing or empty list, or a stored count of zero or less, returns ERROR_EMPTY_FEATURE
        // without calling the native matcher.
        if (enrolledFeatures == null || enrolledFeatures.getFeatures() == null
                || enrolledFeatures.getFeatures().length == 0 || enrolledFeatures.getExistedNum() <= 0) {
            return IKALGConstant.ERROR_EMPTY_FEATURE;
        }

        IrisMatchIndex matchIndex = new IrisMatchIndex();
        // Only the first getExistedNum() entries take part; the native call fills matchIndex with
        // an index and a score.
        int matchResult = irIrisRecognition.IKIRIdenMatch(enrolledFeatures.getFeatures(),
                enrolledFeatures.getExistedNum(), testIrisData, matchIndex);
        Log.i("iris_info",
                "class_IrisManager, method_matchIdentity matchResult:" + matchResult
                        + ", index:" + matchIndex.matchIndex + ", score:" + matchIndex.matchScore);
        // The capacity-exceeded code maps to ERROR_OVERLOADED_FEATURE, any other negative code to
        // ERROR_IDENFAILED, and otherwise the index is returned with negatives folded to -1. E.g.
        // result 0 with index 2 returns 2, and result 0 with index -5 returns -1.
        int index = matchIndex.matchIndex >= 0 ? matchIndex.matchIndex : -1;
        return matchResult == IKALGConstant.IC_ExceedMaxMatchCapacity ? IKALGConstant.ERROR_OVERLOADED_FEATURE : (matchResult < 0) ? IKALGConstant.ERROR_IDENFAILED
                : index;
    }

    @Override
    public void doCaptureTask(CaptureConfig config, IrisCaptureCallback callback) {
        // The callback and config are stored before the detector check, so they stay set even when
        // no task can start.
        captureCallback = callback;
        captureConfig = config;
        if (smpDetector == null) {
            return;
        }

        // Set algorithm config
        smpDetector.setParameter(IKALGConstant.IKALG_Set_IrisMode, config.getIrisMode());
        smpDetector.setParameter(IKALGConstant.IKALG_Set_IrisWorkMode, config.getWorkMode());
        // Only capture pushes these quality thresholds to the detector; enroll and identify set
        // just iris mode and work mode.
        smpDetector.setMinimumDiameter(config.thresholdIrisDiameterLower);
        smpDetector.setMaximumDiameter(config.thresholdIrisDiameterUpper);
        smpDetector.setMinimumEyeOpenness(config.thresholdPercentVisible);
        smpDetector.setMinimumFocus(config.thresholdFocusScore);

        // Reserve is read before the running-task check, so the new config's bits decide what the
        // stopAlgo below keeps on.
        reserveFlags = config.getReserve();

        // A running task is only stopped here, not replaced; the caller must call again to start
        // the new one.
        if (currentTask != null) {
            stopAlgo();
            return;
        }
        // If startPreview returns false, no task starts and the flash stays off.
        if (cameraController.startPreview()) {
            // Turn on the flash LED
            cameraController.openFlashLED(0);
            Capture captureTask = new Capture(context);
            currentTask = captureTask;
            captureTask.onCaptureExit = new CaptureExitListener(this);
            captureTask.onCaptureProgress = new CaptureProgressListener(this);
            captureTask.onCaptureComplete = new CaptureCompleteListener(this);
            captureTask.start(captureConfig);
        }
    }

    @Override
    public void doEnrollTask(EnrollConfig config, IrisProcessCallback callback) {
        processCallback = callback;
        enrollConfig = config;
        if (smpDetector == null) {
            return;
        }

        smpDetector.setParameter(IKALGConstant.IKALG_Set_IrisMode, config.getIrisMode());
        smpDetector.setParameter(IKALGConstant.IKALG_Set_IrisWorkMode, config.getWorkMode());

        reserveFlags = config.getReserve();

        if (currentTask != null) {
            stopAlgo();
            return;
        }
        if (cameraController.startPreview()) {
            // Turn on the flash LED
            cameraController.openFlashLED(0);

            EnrollController enrollTask = new EnrollController(context);
            currentTask = enrollTask;
            // Marks the engine running before the task starts. The exit listener here is
            // AlgoStopExitListener, not the AlgoExitListener that identify uses.
            running = true;
            enrollTask.onEnrollExit = new AlgoStopExitListener(this);
            enrollTask.onEnrollProgress = new EnrollProgressListener(this);
            enrollTask.onEnrollComplete = new EnrollCompleteListener(this);
            enrollTask.startEnroll(enrollConfig);
        }
    }

    @Override
    public void doIdentifyTask(IdentifyConfig config, IrisProcessCallback callback) {
        processCallback = callback;
        identifyConfig = config;
        if (smpDetector == null) {
            return;
        }

        smpDetector.setParameter(IKALGConstant.IKALG_Set_IrisMode, config.getIrisMode());
        smpDetector.setParameter(IKALGConstant.IKALG_Set_IrisWorkMode, config.getWorkMode());

        reserveFlags = config.getReserve();

        if (currentTask != null) {
            stopAlgo();
            return;
        }
        if (cameraController.startPreview()) {
            // Turn on the flash LED
            cameraController.openFlashLED(0);

            // Identify matches against the three lists from setIrisData(first, second, third);
            // lists that were never set are passed as null.
            IdentifyController identTask = new IdentifyController(context, firstFeatureList, secondFeatureList, thirdFeatureList);
            currentTask = identTask;
            running = true;
            identTask.onIdenExit = new AlgoExitListener(this);
            identTask.onIdenSuccess = new IdentifySuccessListener(this);
            identTask.start(identifyConfig);

        }
    }

    @Override
    public void release() {
        // Make sure that algorithm task is stopped
        stopAlgo();
        eyeDetectThread.stopThread();

        // On CW_C70 the camera was already released by pause, so only other devices release it
        // here.
        if (!EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70)) {
            cameraController.release();
            cameraController = null;
        }

        // With the detector null, each later do*Task call stores its callback and returns without
        // starting a task.
        smpDetector = null;
        processCallback = null;
        captureCallback = null;
        previewCallback = null;

        System.gc();
    }

    @Override
    public void stopAlgo() {
        // reset the detector
        if (smpDetector != null) {
            smpDetector.reset();
        }

        // close flash led and stop preview unless reserved
        if (cameraController != null) {
            // close flash led
            if ((reserveFlags & 2) == 0) {
                cameraController.closeFlashLED(flashState);
            }

            // stop camera preview
            if ((reserveFlags & 1) == 0) {
                // Bit 0 keeps the preview running, so the forwarder keeps passing frames after the
                // task stops.
                cameraController.stopPreview();
            }

            flashState = 0;
        }

        running = false;

        // The task is stopped after the camera and flags are handled. Clearing it makes isActive
        // return false and lets a new do*Task call start a task.
        if (currentTask != null) {
            currentTask.stop();
            currentTask = null;
        }
    }

    @Override
    public boolean isActive() {
        return currentTask != null;
    }

    @Override
    public void setIrisData(FeatureList firstList, FeatureList secondList, FeatureList thirdList) {
        // These lists are read only when an identify task is created, so new values apply to the
        // next doIdentifyTask and not to one already running.
        firstFeatureList = firstList;
        secondFeatureList = secondList;
        thirdFeatureList = thirdList;
    }

    @Override
    public void updateReserveInfo(int reserve) {
        // Applies the new bits at once without stopping the task: e.g. 1 closes the LED and keeps
        // the preview, and 2 stops the preview and keeps the LED. cameraController must be open
        // here.
        reserveFlags = reserve;
        if ((reserveFlags & 2) == 0) {
            cameraController.closeFlashLED(flashState);
        }
        if ((reserveFlags & 1) == 0) {
            cameraController.stopPreview();
        }
    }

    /**
     * Package helper that clears the running flag without touching the camera or the task.
     */
    static void stopRunning(IrisEngineImpl engine) {
        engine.running = false;
    }

    @Override
    public long checkCompatibility(byte[] irisData1, byte[] irisData2, long lparam, long[] result) {
        if (irisData1 == null || irisData2 == null) {
            return -1;
        }

        // result must have at least one element, because result[0] is logged after the call.
        int ret = irIrisRecognition.IKIRCheckTemplateCompatiblity(irisData1, irisData2, lparam, result);
        Log.i("iris_info",
                "class_IrisManager, method_checkCompatibility result:" + ret +
                        ", index:" + result[0]);
        return ret;
    }

    @Override
    public byte[] generateTemplateFromImage(byte[] image, int mode) {
        if (image == null) {
            return null;
        }

        byte[] template = null;

        int deviceType = EnumDeviceType.getCurrentDevice().getDeviceType();
        IrisImageInfo imageInfo = new IrisImageInfo();
        irIrisRecognition.IKIRInitIrisInfo(imageInfo);
        imageInfo.imType = 1;
        imageInfo.irisInfoUnkonwn[IKALGConstant.InfoSpace_WorkMode] = mode;
        imageInfo.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] = deviceType; // device type

        // Copies exactly imageData.length bytes, so image must be at least that long; any extra
        // bytes are ignored.
        System.arraycopy(image, 0, imageInfo.imageData, 0, imageInfo.imageData.length);

        int result = irIrisRecognition.IKIRGetIrisFeature(imageInfo, mode, deviceType);
        Log.i("iris_info",
                "class_IrisManager, method_generateTemplateFromImage result:" + result +
                        ", deviceType:" + deviceType);
        if (result == 0) {
            // Mode 0 returns the enrollment template of IKALG_Iris_Enr_CodeLen bytes; any other
            // mode returns the recognition template of IKALG_Iris_Rec_CodeLen bytes. A nonzero
            // result returns null.
            if (mode == 0) {
                template = new byte[IKALGConstant.IKALG_Iris_Enr_CodeLen];
                System.arraycopy(imageInfo.irisEnrTemplate, 0, template, 0,
                        IKALGConstant.IKALG_Iris_Enr_CodeLen);
            } else {
                template = new byte[IKALGConstant.IKALG_Iris_Rec_CodeLen];
                System.arraycopy(imageInfo.irisRecTemplate, 0, template, 0,
                        IKALGConstant.IKALG_Iris_Rec_CodeLen);
            }
        }
        return template;
    }

    /**
     * Runs eye detection on a preview frame and reports detected eyes and UI status.
     */
    static void detectEyes(IrisEngineImpl engine, byte[] frame, int width, int height) {
        // The rotation is read again from the device on every frame and handed to the detect
        // thread together with the current task and detector.
        engine.rotateAngle = EnumDeviceType.getCurrentDevice().getRotateAngle();
        engine.eyeDetectThread.setData(frame, width, height, engine.rotateAngle, false, 0.0F, 1.0F, 0.0F, 1.0F,
                engine.currentTask, engine.smpDetector);
        if (engine.eyeDetectThread.detectResult != null && engine.eyeDetectThread.leftEyeRegion != null) {
            // rightEyeRegion is dereferenced only when the left region is invalid, because ||
            // short-circuits.
            boolean eyeFound = engine.eyeDetectThread.leftEyeRegion.isValid()
                    || engine.eyeDetectThread.rightEyeRegion.isValid();
            if (eyeFound && engine.processCallback != null) {
                // Process callbacks get only the left eye. EyePosition ignores the 0,0 size
                // arguments and offsets the iris center by 320 and 240, e.g. an iris at (400,300)
                // gives an image corner at (80,60).
                EyePosition leftPosition = new EyePosition(engine.eyeDetectThread.leftEyeRegion, 0, 0);
                engine.processCallback.onEyeDetected(true, leftPosition,
                        engine.eyeDetectThread.detectResult.captureDistance);
            }
            if (eyeFound && engine.captureCallback != null) {
                // Capture callbacks get both eyes, and either may be invalid; an invalid eye has
                // its coordinates zeroed and lrFlag set to -1.
                EyePosition leftPosition = new EyePosition(engine.eyeDetectThread.leftEyeRegion, 0, 0);
                EyePosition rightPosition = new EyePosition(engine.eyeDetectThread.rightEyeRegion, 0, 0);
                engine.captureCallback.onEyeDetected(true, leftPosition, rightPosition,
                        engine.eyeDetectThread.detectResult.captureDistance);
            }
        }
        // UI status is sent on every frame, even when no eye is found, taken from the shared
        // IKEnrIdenStatus instance.
        if (engine.processCallback != null) {
            engine.processCallback.onUIStatusUpdate(IKEnrIdenStatus.getInstance().uiueID);
        }
        if (engine.captureCallback != null) {
            engine.captureCallback.onUIStatusUpdate(IKEnrIdenStatus.getInstance().uiueID);
        }
    }

    /**
     * Removes blink frames and forwards the preview image to the integrator.
     */
    static void removeBlink(IrisEngineImpl engine, byte[] frame, int width, int height) {
        // Both buffers are sized from the first frame and then reused, so later frames must have
        // the same width and height.
        if (engine.scratchBuffer == null) {
            engine.scratchBuffer = new byte[height * width];
        }
        if (engine.blinkFreeBuffer == null) {
            engine.blinkFreeBuffer = new byte[height * width];
        }
        // blinkFreeBuffer only takes a new frame when blink removal succeeds and asks for preview;
        // otherwise the last kept frame is sent again.
        if (irIrisRecognition.IKIRRBremoveBlinkImages(frame, engine.scratchBuffer, height, width,
                JRemoveBlinkInfoArray.getInstance()) == 0
                && JRemoveBlinkInfoArray.getInstance().previewFlag == 1) {
            System.arraycopy(frame, 0, engine.blinkFreeBuffer, 0, height * width);
        }
        // Until the first frame is kept, the callback receives the freshly allocated all-zero
        // buffer.
        if (engine.previewCallback != null) {
            engine.previewCallback.onPreviewFrame(engine.blinkFreeBuffer, width, height);
        }
    }

    @Override
    public void saveImage(boolean enable) {
        // Sets a static flag in Config, so it affects every engine instance and not just this one.
        Config.SAVE_IMAGEDATA = enable;
    }
}
