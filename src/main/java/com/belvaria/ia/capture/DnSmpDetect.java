/*
 * Turns camera frames into eye-detection results and per-frame status for an iris capture flow. It
 * works through one process-wide instance, which must be created with getInstance(Context) before
 * the no-argument getInstance works. For each frame, detectEye downsamples a region of the Y
 * channel and runs the native eye detector. It records position and distance problems as bits in
 * the current slot of a 10-slot ring in SecurityState, maps the result back to source coordinates,
 * crops the eye regions and pushes them to the CaptureController. The flag methods add further
 * bits to that same slot, updateEyeStatus votes over the newest slots to pick one status, and
 * updateDropCounter turns attack bits into a decaying counter; setParameter and getParameter
 * manage the work modes and limits, and the ThresholdConfig, IKALGImageInfo and IKEnrIdenStatus
 * singletons carry results to other code.
 */
package com.belvaria.ia.capture;

import android.content.Context;
import android.util.Log;

import com.belvaria.iris.capture.CaptureController;
import com.belvaria.ia.state.ThresholdConfig;
import com.belvaria.ia.state.SecurityState;
import com.belvaria.ia.eye.EyeImageHolder;
import com.belvaria.irisalgo.bean.IKALGImageInfo;
import com.belvaria.irisalgo.bean.IKEnrIdenStatus;
import com.belvaria.irisalgo.util.Config;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.irisalgo.util.IKALGConstant;
import com.belvaria.scanner.model.CameraManager;

import drarovex.algo.algorithm.EyeDetectionInfo;
import drarovex.algo.algorithm.GlassDetectionInfo;
import drarovex.algo.algorithm.IKConstant;
import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.irIrisEyeDetection;
import drarovex.algo.algorithm.irIrisRecognition;

import java.lang.ref.SoftReference;

/**
 * Every field is per instance except the focus, openness and diameter settings, which are static.
 * Since the constructor is private and getInstance(Context) creates at most one object, both kinds
 * act as process-wide state.
 */
public class DnSmpDetect {
    private EnumDeviceType deviceInfo;
    private static DnSmpDetect instance = null;
    /**
     * Frame sizes are divided by this before detection, region sizes are rounded down to multiples
     * of it, and detection results are multiplied by it to return to source coordinates.
     */
    private int scaleFactor = 4;
    /**
     * Reused across frames and reallocated only when the downsampled area (height times width)
     * changes, so two regions with the same area but different shapes share one array.
     */
    private byte[] downsampledBuffer = null;
    private int downsampledHeight = 0;
    private int downsampledWidth = 0;
    private int downsampledSize = 0;
    /**
     * Iris positions of the last frame that reached the crop step, taken after fallback and
     * mirroring but before scaling, so they stay in downsampled coordinates; cropAndSend hands
     * them to pushFrame.
     */
    private int lastLeftRow = 0;
    private int lastLeftCol = 0;
    private int lastRightRow = 0;
    private int lastRightCol = 0;
    private int detectCount = 0;
    /**
     * Increased on every detectEye call before the conversion step, failed conversions included;
     * passed to pushFrame as the frame number.
     */
    private int frameCount = 0;
    /**
     * Consecutive-miss counter and latch for substituting default eye positions; both fallback
     * branches in detectEye share them.
     */
    private int fallbackCount = 0;
    private boolean fallbackActive = false;
    /**
     * getParameter treats 67 as unresolved and replaces it with the current device's type on first
     * read; cropAndSend trims 272-sized dimensions only for this type.
     */
    public int deviceType = 67;
    /**
     * Each takes -1, 0 or 1 through setParameter; workModeX drives mirroring, cropping and the
     * iris distance check in detectEye, and workModeY the face distance check.
     */
    public int workModeX = -1;
    public int workModeY = -1;
    public int iris2faceMode = -1;
    /**
     * Inclusive bounds for isNormalBrightness; replaced by the device values whenever
     * applyIrisParams runs.
     */
    private int minBrightness = 0;
    private int maxBrightness = 1500;
    /**
     * Number of detected blinks needed to move blinkState from 1 to 2; any value of 1 or less is
     * met by the first blink.
     */
    public int blinkThreshold = 0;
    /**
     * The constructor sets this to -1; detectEye publishes it to enrIdenStatus on every frame that
     * gets past conversion.
     */
    public int irisMode = 3;
    /**
     * Used only when workModeY is 0: a distance outside this inclusive range is saved to frameDiff
     * and replaced by -1.
     */
    public int minFaceDist = 0;
    public int maxFaceDist = 0;
    public long startTime = 0;
    public long endTime = 0;
    /**
     * In work mode 0, a side is cropped only when its value is 1, and the single-eye branch moves
     * a lone eye toward a side set to 1.
     */
    public int leftNeeded = 1;
    public int rightNeeded = 1;
    public int faceNeeded = 1;
    /**
     * Set once in the constructor from the device's default exposure and gain, each divided by its
     * device divisor.
     */
    public int lastAE;
    public float lastGain;
    /**
     * Range for captureDistance in work modes 0 and 1; outside it no eye crops are sent for the
     * frame. Set by applyIrisParams or setParameter.
     */
    public int minIrisDist;
    public int maxIrisDist;
    public int maxPossibleIrisDist;
    public int minPossibleIrisDist;
    /**
     * Bounds for the distance flags: detectEye widens them by 2 below and 5 above unless
     * streamInf[43] is 3, while updateDistStatus uses them as they are.
     */
    public int maxSelfPosDist;
    public int minSelfPosDist;
    /**
     * Derived from the detector's diameter output on each successful detection and kept unchanged
     * on failures.
     */
    private int openness = 0;
    public EyeDetectionInfo eyeDetectInfo;
    private IKALGImageInfo imageInfo;
    private SecurityState stateTracker;
    private GlassDetectionInfo glassInfo;
    /**
     * Starts at 1 and advances once per frame pushed in cropAndSend. detectEye maps it to ring
     * slot (frameIndex - 1) % 10, so frames that never reach the push reuse and re-clear the same
     * slot.
     */
    private int frameIndex;
    /**
     * getParameter reports values of 0 or less as 1.
     */
    private int minSelection;
    private ThresholdConfig irisState;
    private IKEnrIdenStatus enrIdenStatus;
    private int frameWidth;
    private int frameHeight;
    /**
     * 100 for an unknown or negative distance, 1 too close, -1 too far, 0 in range; copied to
     * imageInfo.distEstimation.
     */
    private int distanceStatus;
    /**
     * Passed to the native detector as diameter limits; applyIrisParams overwrites them from the
     * device's parameters for the current work modes.
     */
    private int minIrisIdDiameter;
    private int maxIrisIdDiameter;
    public int prevIrisTarget;
    public int retryFrames;
    public int suitablePosDist;
    /**
     * Static settings changed through the setters; they belong to the class, not the instance.
     */
    static int minimumFocus = 40;
    static int minimumEyeOpenness = 40;
    /**
     * Both are reset to 0 at the start of each detectEye call.
     */
    static int focusValue;
    static int irisDiameter;
    static int maximumDiameter = 250;
    static int minimumDiameter = 130;
    /**
     * Row used to blank half of each downsampled row on two device models; nothing writes into it,
     * so it stays all zero.
     */
    private byte[] fillRow;
    /**
     * Reads the device description first, because lastAE, lastGain and deviceType derive from it,
     * then resets the shared status and image info. The self-position and face distance bounds get
     * fixed defaults, and the diameter limits stay 0 until applyIrisParams or setParameter sets
     * them.
     */
    private DnSmpDetect(Context context) {
        context.getApplicationContext();
        EyeImageHolder.getInstance();
        deviceInfo = EnumDeviceType.getCurrentDevice();
        lastAE = deviceInfo.deviceParam.configDefaultAE / deviceInfo.deviceParam.divisorAE;
        lastGain = deviceInfo.deviceParam.configDefaultGain / deviceInfo.deviceParam.divisorGain;
        deviceType = deviceInfo.getDeviceType();
        eyeDetectInfo = new EyeDetectionInfo();
        imageInfo = IKALGImageInfo.getInstance();
        stateTracker = SecurityState.getInstance();
        glassInfo = GlassDetectionInfo.getInstance();
        frameIndex = 1;
        blinkThreshold = 0;
        minSelection = 1;
        workModeX = -1;
        irisMode = -1;
        workModeY = -1;
        minIrisIdDiameter = 0;
        maxIrisIdDiameter = 0;
        minSelfPosDist = 20;
        maxSelfPosDist = 50;
        suitablePosDist = 30;
        minFaceDist = 30;
        maxFaceDist = 50;
        retryFrames = 0;
        prevIrisTarget = -1;
        initStatus();
        resetImageInfo(imageInfo);
    }
    /**
     * Throws a RuntimeException if getInstance(Context) has not run yet.
     */
    public static synchronized DnSmpDetect getInstance() {
        if (instance == null) {
            throw new RuntimeException(
                    "DnSmpDetect getInstance(Context context) must be called first");
        }
        return instance;
    }
    /**
     * Creates the instance on the first call only; later calls ignore the context passed in.
     */
    public static synchronized DnSmpDetect getInstance(Context context) {
        if (instance == null) {
            instance = new DnSmpDetect(context);
        }
        return instance;
    }
    /**
     * Clears the progress, fake-eye count and enrolment statuses in the shared ThresholdConfig, so
     * every reader sees a fresh session. It runs at construction and on each setParameter call
     * that passes the enrolment check.
     */
    private void initStatus() {
        irisState = ThresholdConfig.getInstance();
        irisState.successEyes = -1;
        irisState.sharpFactor = -1;
        irisState.leftIrisProgress = 0;
        irisState.rightIrisProgress = 0;
        irisState.fakeEyeNum = 0;
        irisState.irisEnrStatus = -1;
        irisState.faceEnrStatus = -1;
        irisState.workMode = -1;
        enrIdenStatus = IKEnrIdenStatus.getInstance();
    }
    /**
     * Loads the limits the device defines for this pair of work modes. Diameter and distance
     * values set earlier through setParameter are overwritten, so set those after changing a work
     * mode; minFaceDist and maxFaceDist are not touched.
     */
    private void applyIrisParams(int xWM, int yWM) {
        deviceInfo = EnumDeviceType.getCurrentDevice();
        deviceType = deviceInfo.getDeviceType();
        workModeX = xWM;
        workModeY = yWM;
        EnumDeviceType.IrisParam irisParam = deviceInfo.setIrisParam(xWM,yWM);
        minIrisIdDiameter = irisParam.minIrisD4ID;
        maxIrisIdDiameter = irisParam.maxIrisD4ID;
        minSelfPosDist = irisParam.minSelfPosDist;
        maxSelfPosDist = irisParam.maxSelfPosDist;
        minPossibleIrisDist = irisParam.minPossibleIrisDist;
        maxPossibleIrisDist = irisParam.maxPossibleIrisDist;
        minIrisDist = irisParam.minIrisDist;
        maxIrisDist = irisParam.maxIrisDist;
        suitablePosDist = irisParam.suitablePosDist;
        minBrightness = deviceInfo.getMinBrightness();
        maxBrightness = deviceInfo.getMaxBrightness();
    }
    /**
     * Work-mode changes (flag 2 or 4) are refused with -2174 while iris or face enrolment status
     * is 1; otherwise each call first resets the shared status and image info. Unknown flags also
     * return -2174.
     */
    public int setParameter(int flag, int value) {
        // Checked before any reset, so a refused call leaves status and image info untouched.
        if(((flag == IKALGConstant.IKALG_Set_IrisWorkMode)||( flag == IKALGConstant.IKALG_Set_FaceWorkMode))&&((1 == irisState.irisEnrStatus)||(1 == irisState.faceEnrStatus))){
            return IKALGConstant.IKALG_Invalid_Setting;
        }
        // Runs before the flag and value are validated. For example,
        // setParameter(IKALG_Set_IrisWorkMode, 5) clears the shared status and image info and then
        // returns IKALG_Invalid_Setting from the switch.
        initStatus();
        resetImageInfo(imageInfo);
        if (flag == IKALGConstant.IKALG_Set_DeviceType) {
            // Only the field changes; the next applyIrisParams run replaces it with the current
            // device's type.
            deviceType = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_IrisWorkMode) {
            // Only -1, 0 and 1 are accepted, and the new X mode is applied together with the
            // current Y mode.
            switch (value) {
                case -1:
                case 0:
                case 1: {
                    workModeX = value;
                    applyIrisParams(workModeX, workModeY);
                    // Re-initialises the native glasses result for the new iris work mode; a
                    // face-mode change does not do this.
                    irIrisRecognition.IKIRGDresultInfoInit(glassInfo, deviceType, 5, workModeX);
                    break;
                }
                default:
                    return IKALGConstant.IKALG_Invalid_Setting;
            }
        }
        else if (flag == IKALGConstant.IKALG_Set_IrisMode) {
            // Stored without a range check.
            irisMode = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_FaceWorkMode) {
            switch (value) {
                case -1:
                case 0:
                case 1: {
                    workModeY = value;
                    applyIrisParams(workModeX, workModeY);
                    break;
                }
                default:
                    return IKALGConstant.IKALG_Invalid_Setting;
            }
        }
        else if (flag == IKALGConstant.IKALG_Set_Iris2FaceMode) {
            iris2faceMode = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MinIrisD4ID) {
            minIrisIdDiameter = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MaxIrisD4ID) {
            maxIrisIdDiameter = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MinSelfPosDist) {
            minSelfPosDist = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MaxSelfPosDist) {
            maxSelfPosDist = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MinIrisDist) {
            minIrisDist = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MaxIrisDist) {
            maxIrisDist = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MinFaceDist) {
            minFaceDist = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MaxFaceDist) {
            maxFaceDist = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_BlinkCheck) {
            blinkThreshold = value;
        }
        else if (flag == IKALGConstant.IKALG_Set_MinSelection) {
            minSelection = value;
        } else {
            return IKALGConstant.IKALG_Invalid_Setting;
        }
        return 0;
    }
    /**
     * Unknown flags return IKALG_Invalid_Setting, the same code setParameter uses for refusals.
     */
    public int getParameter(int flag) {
        if (flag == IKALGConstant.IKALG_Set_DeviceType) {
            // For 67 the current device's type is fetched and cached, so later reads return it
            // directly.
            if (deviceType != 67) {
                return deviceType;
            } else {
                deviceType = EnumDeviceType.getCurrentDevice().getDeviceType();
                return deviceType;
            }
        }
        if (flag == IKALGConstant.IKALG_Set_IrisWorkMode) {
            return workModeX;
        }
        if (flag == IKALGConstant.IKALG_Set_IrisMode) {
            return irisMode;
        }
        if (flag == IKALGConstant.IKALG_Set_FaceWorkMode) {
            return workModeY;
        }
        if (flag == IKALGConstant.IKALG_Set_Iris2FaceMode) {
            return iris2faceMode;
        }
        if (flag == IKALGConstant.IKALG_Set_MinIrisD4ID) {
            return minIrisIdDiameter;
        }
        if (flag == IKALGConstant.IKALG_Set_MaxIrisD4ID) {
            return maxIrisIdDiameter;
        }
        if (flag == IKALGConstant.IKALG_Set_MinSelfPosDist) {
            return minSelfPosDist;
        }
        if (flag == IKALGConstant.IKALG_Set_MaxSelfPosDist) {
            return maxSelfPosDist;
        }
        if (flag == IKALGConstant.IKALG_Set_MinIrisDist) {
            return minIrisDist;
        }
        if (flag == IKALGConstant.IKALG_Set_MaxIrisDist) {
            return maxIrisDist;
        }
        if (flag == IKALGConstant.IKALG_Set_MinFaceDist) {
            return minFaceDist;
        }
        if (flag == IKALGConstant.IKALG_Set_MaxFaceDist) {
            return maxFaceDist;
        }
        if (flag == IKALGConstant.IKALG_Set_BlinkCheck) {
            return blinkThreshold;
        }
        if (flag == IKALGConstant.IKALG_Set_MinSelection) {
            if (minSelection > 0) {
                return minSelection;
            } else {
                return 1;
            }
        } else {
            return IKALGConstant.IKALG_Invalid_Setting;
        }
    }
    /**
     * Maps detector output from the downsampled region to the source frame: dx is added to columns
     * and dy to rows, then positions, ROI sizes, radii and key points are multiplied by
     * scaleFactor. With scaleFactor 4 and dx 10, a left column of 50 becomes (50 + 10) * 4 = 240,
     * while a radius of 12 becomes 48. A side whose flag is -1 is left as it is, and with
     * scaleFactor 1 nothing changes, offsets included.
     */
    private void scaleDetectionInfo(EyeDetectionInfo eyeDetectInfo, int dx, int dy) {
        int i;
        if (eyeDetectInfo.lImFlag != -1 && scaleFactor != 1) {
            eyeDetectInfo.lBgR += dy;
            eyeDetectInfo.lBgC += dx;
            eyeDetectInfo.lBgC *= scaleFactor;
            eyeDetectInfo.lBgR *= scaleFactor;
            eyeDetectInfo.lROIH *= scaleFactor;
            eyeDetectInfo.lROIW *= scaleFactor;
            eyeDetectInfo.lIrisRow += dy;
            eyeDetectInfo.lIrisCol += dx;
            eyeDetectInfo.lIrisRow *= scaleFactor;
            eyeDetectInfo.lIrisCol *= scaleFactor;
            eyeDetectInfo.lIrisRadius *= scaleFactor;
            // Row and column key points for IR_KD_POINTNUM points are shifted and scaled like the
            // iris centre; the key-point radius entry is only scaled.
            for (i = 0; i < IKConstant.IR_KD_POINTNUM; i++) {
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01R + i] += dy;
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01C + i] += dx;
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01R + i] *= scaleFactor;
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01C + i] *= scaleFactor;
            }
            eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_KDLRD] *= scaleFactor;
        }
        if (eyeDetectInfo.rImFlag != -1 && scaleFactor != 1) {
            eyeDetectInfo.rBgR += dy;
            eyeDetectInfo.rBgC += dx;
            eyeDetectInfo.rBgC *= scaleFactor;
            eyeDetectInfo.rBgR *= scaleFactor;
            eyeDetectInfo.rROIH *= scaleFactor;
            eyeDetectInfo.rROIW *= scaleFactor;
            eyeDetectInfo.rIrisRow += dy;
            eyeDetectInfo.rIrisCol += dx;
            eyeDetectInfo.rIrisRow *= scaleFactor;
            eyeDetectInfo.rIrisCol *= scaleFactor;
            eyeDetectInfo.rIrisRadius *= scaleFactor;
            for (i = 0; i < IKConstant.IR_KD_POINTNUM; i++) {
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01R + i] += dy;
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01C + i] += dx;
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01R + i] *= scaleFactor;
                eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01C + i] *= scaleFactor;
            }
            eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_KDRRD] *= scaleFactor;
        }
    }
    /**
     * Puts imageInfo in its no-frame state. distEstimation 100 matches the unknown value detectEye
     * uses for distanceStatus, and newImFlag -1 contrasts with the 4 written after each detection.
     * Radii, detectResult and the debug results are not cleared.
     */
    private static void resetImageInfo(IKALGImageInfo info) {
        info.leftEyeRow = 0;
        info.leftEyeCol = 0;
        info.rightEyeRow = 0;
        info.rightEyeCol = 0;
        info.captureDist = 0;
        info.distEstimation = 100;
        info.imageH = 0;
        info.imageW = 0;
        info.newImFlag = -1;
        info.rotation1 = 0;
        info.rotation2 = 0;
        info.rotation3 = 0;
        info.blink = 0;
        info.final_uiue_status = 0;
    }
    /**
     * Processes one frame and returns the shared eyeDetectInfo in source coordinates, or null when
     * the conversion fails or the detector reports ERR_INVALIDDEVICE or ERR_INVALIDDATE. The
     * returned object is reused and overwritten on the next call. (iy - ix) and (cropHeight -
     * cropWidth) size the downsampled region, ix and cropWidth give its offset, and frames that
     * reach the end are cropped and pushed to ctl.
     */
    final EyeDetectionInfo detectEye(byte[] src, int srcW, int srcH, int rotation,
                                      float ix, float iy, float cropWidth, float cropHeight, CaptureController ctl) {
        focusValue = 0;
        irisDiameter = 0;
        int tdx, tdy;
        // The rotation is inverted, so 90 becomes 270 and 0 stays 0; this inverted value is what
        // the native calls and cropAndSend receive.
        rotation = (360 - rotation) % 360;
        // For 90 and 270 degrees the source width and height swap. A 640 by 480 source at rotation
        // 0 gives tdx = 640 / 4 = 160 and tdy = 480 / 4 = 120.
        if (rotation == 270 || rotation == 90) {
            frameHeight = srcW;
            frameWidth = srcH;
            tdx = frameWidth / scaleFactor;
            tdy = frameHeight / scaleFactor;
        }
        else {
            frameHeight = srcH;
            frameWidth = srcW;
            tdx = frameWidth / scaleFactor;
            tdy = frameHeight / scaleFactor;
        }
        // Only tdy is rounded to a multiple of scaleFactor: 120 stays 120, and 122 would become
        // 120.
        tdy = (tdy / scaleFactor) * scaleFactor;
        // With ix 0, iy 1, cropWidth 0 and cropHeight 1, the 160 and 120 above give a height of
        // 160 and a width of 120, both already multiples of 4; a product of 150 would round down
        // to 148.
        downsampledHeight = (int) ((cropHeight - cropWidth) * tdx);
        downsampledWidth = (int) ((iy - ix) * tdy);
        downsampledHeight = (downsampledHeight / scaleFactor) * scaleFactor;
        downsampledWidth = (downsampledWidth / scaleFactor) * scaleFactor;
        if (downsampledBuffer == null
                || downsampledBuffer.length != (downsampledHeight * downsampledWidth)) {
            downsampledSize = downsampledHeight * downsampledWidth;
            downsampledBuffer = new byte[downsampledSize];
        }
        // Clears the buffer by copying from a newly allocated array, whose elements Java
        // initialises to zero, so nothing from the previous frame remains before conversion.
        System.arraycopy(new SoftReference<>(new byte[downsampledBuffer.length]).get(), 0, downsampledBuffer, 0, downsampledBuffer.length);
        int iNIRSequenceNum = deviceInfo.l2rFlag();
        // Selects this frame's slot in the 10-entry flag ring and clears it, so the flag methods
        // called after detection OR their bits into an empty slot; validFrameNum counts up to 10
        // and stays there.
        stateTracker.currentFrameIndex = (frameIndex - 1) % 10;
        stateTracker.verifyFlags[stateTracker.currentFrameIndex] = 0;
        stateTracker.validFrameNum = Math.min(stateTracker.validFrameNum + 1, 10);
        frameCount++;
        int funResult = irIrisRecognition.IKIRYChannelToDnIm(src, srcW, srcH, downsampledBuffer
                , downsampledHeight, downsampledWidth, scaleFactor, rotation, iNIRSequenceNum);
        // On conversion failure the slot is already cleared and frameCount already increased, but
        // nothing is flagged or pushed.
        if (funResult != 0) {
            Log.d("iris_info_v", "DnSmpDetect detectEye() IKIRYChannelToDnIm() error funResult:" + funResult);
            return null;
        }
        Log.d("iris_info_v", "DnSmpDetect detectEye() IKIRYChannelToDnIm() dnImROIW:" + downsampledWidth + ", dnImROIH:" + downsampledHeight);
        // The entry falls back to workModeY when workModeX is -1. After the result is initialised
        // below, it is written again from workModeX alone, so the detector receives workModeX.
        this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_WROK_MODE] = workModeX;
        if(workModeX==-1){
            this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_WROK_MODE] = workModeY;
        }
        // Cleared so the blink check further down reacts only to a blink reported by this frame's
        // detection.
        this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_BLINK] = 0;
        // On these devices half of every downsampled row is overwritten with zeros before
        // detection. fillRow is sized from the frame's width, and resized when that changes.
        if (EnumDeviceType.isSpecificDevice(EnumDeviceType.HCTX_LS_5512)) {
            if (fillRow == null || fillRow.length != downsampledWidth / 2) {
                fillRow = new byte[downsampledWidth / 2];
            }
            for (int i = 0; i < downsampledHeight; i++) {
                System.arraycopy(fillRow, 0, downsampledBuffer, downsampledWidth * i, fillRow.length);
            }
        }
        else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.MT_MT_TDI_4G)) {
            if (fillRow == null || fillRow.length != downsampledWidth / 2) {
                fillRow = new byte[downsampledWidth / 2];
            }
            int positionR = 0;
            // The last byte of the source frame picks the half to blank: 1 blanks the right half
            // of each row, any other value the left. With a width of 120, the value 1 zeroes
            // columns 60 to 119 of every row.
            byte fixByte = src[srcW * srcH - 1];
            if (fixByte == 1) {
                positionR = downsampledWidth / 2;
            }
            for (int i = 0; i < downsampledHeight; i++) {
                System.arraycopy(fillRow, 0, downsampledBuffer, downsampledWidth * i + positionR, fillRow.length);
            }
        }
        // Resets the detection result, then writes the work mode and the current blinkState into
        // streamInf before the detector reads it.
        irIrisEyeDetection.IKIRInitEyeDetectResInit(this.eyeDetectInfo);
        this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_WROK_MODE] = workModeX;
        this.eyeDetectInfo.streamInf[36] = stateTracker.blinkState;
        int detectResult = irIrisEyeDetection
                .IKIRIrisDetection(downsampledBuffer, downsampledHeight, downsampledWidth, minIrisIdDiameter,
                        maxIrisIdDiameter, this.eyeDetectInfo, deviceType);
        if (detectResult == 0) {
            int diameter ;
            // Uses streamInf[30], or streamInf[31] when the first is not positive, divided by
            // 0.45: a value of 45 gives (int) (45 * 2.2222223) = 100.
            if(this.eyeDetectInfo.streamInf[30]>0) {
                diameter= this.eyeDetectInfo.streamInf[30];
            }else {
                diameter= this.eyeDetectInfo.streamInf[31];
            }
            openness = (int) (diameter*(1 / 0.45f));
        }
        Log.d("iris_info_v", "DnSmpDetect detectIris IKIRIrisDetection detectResult:" + detectResult + ", eyeDetectInfo.captureDistance：" + this.eyeDetectInfo.captureDistance + ",minSelfPosDist:" + minSelfPosDist + ", maxSelfPosDist:" + maxSelfPosDist);
        // Derived even when detection failed. When streamInf[43] is 3 the self-position bounds are
        // used as they are, otherwise they widen to minSelfPosDist - 2 and maxSelfPosDist + 5.
        // With 20 and 50, a distance of 18 gives 0 when widened but 1 when strict, and 56 gives -1
        // in both.
        distanceStatus = 100;
        if(this.eyeDetectInfo.streamInf[43] == 3) {
            if (this.eyeDetectInfo.captureDistance < 0) {
                distanceStatus = 100;
            } else if (this.eyeDetectInfo.captureDistance < minSelfPosDist) {
                distanceStatus = 1;
            } else if (this.eyeDetectInfo.captureDistance > maxSelfPosDist) {
                distanceStatus = -1;
            } else {
                distanceStatus = 0;
            }
        }else{
            if (this.eyeDetectInfo.captureDistance < 0) {
                distanceStatus = 100;
            } else if (this.eyeDetectInfo.captureDistance < minSelfPosDist-2) {
                distanceStatus = 1;
            } else if (this.eyeDetectInfo.captureDistance > maxSelfPosDist+5) {
                distanceStatus = -1;
            } else {
                distanceStatus = 0;
            }
        }
        // Positions and radii published here are the detector's values divided by scaleFactor,
        // taken before scaleDetectionInfo runs.
        imageInfo.detectResult = detectResult;
        imageInfo.leftEyeRow = this.eyeDetectInfo.lIrisRow / scaleFactor;
        imageInfo.leftEyeCol = this.eyeDetectInfo.lIrisCol / scaleFactor;
        imageInfo.leftIrisRadius = this.eyeDetectInfo.lIrisRadius / scaleFactor;
        imageInfo.rightEyeRow = this.eyeDetectInfo.rIrisRow / scaleFactor;
        imageInfo.rightEyeCol = this.eyeDetectInfo.rIrisCol / scaleFactor;
        imageInfo.rightIrisRadius = this.eyeDetectInfo.rIrisRadius / scaleFactor;
        imageInfo.final_uiue_status = stateTracker.faceEyeStatus;
        // A frameDiff of 0 or more takes precedence over this frame's distance. It holds a
        // distance stored by an earlier out-of-range check, because this frame's checks run after
        // this read.
        imageInfo.captureDist = stateTracker.frameDiff >= 0 ? stateTracker.frameDiff
                : this.eyeDetectInfo.captureDistance;
        imageInfo.distEstimation = distanceStatus;
        imageInfo.imageH = downsampledHeight;
        imageInfo.imageW = downsampledWidth;
        // 4 marks that imageInfo holds a detection result; resetImageInfo sets it back to -1.
        imageInfo.newImFlag = 4;
        imageInfo.rotation1 = 0;
        imageInfo.rotation2 = 0;
        imageInfo.rotation3 = 0;
        // Blink counting only runs while blinkState is 1. Reaching blinkThreshold moves it to
        // 2, so it stops counting. With the default threshold of 0 it moves on the first blink.
        if (stateTracker.blinkState == 1
                && this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_BLINK] == 1) {
            stateTracker.blinkCount++;
            if (stateTracker.blinkCount >= blinkThreshold) {
                stateTracker.blinkState = 2;
                stateTracker.strongFakeCount = 0;
                // Set only at the transition to 2; only resetImageInfo clears it again.
                imageInfo.blink = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_BLINK];
            }
        }
        // Captured before any fallback or face-range step can replace the distance, so the flags
        // below use the detector's own value.
        int i = this.eyeDetectInfo.captureDistance;
        EyeDetectionInfo eyeDetectInfo = this.eyeDetectInfo;
        int index = stateTracker.currentFrameIndex;
        // A failed detection gets only the not-found bit. A successful one gets too-close or
        // too-far bits on the same bounds as distanceStatus, and frameDiff keeps the offending
        // distance; an in-range distance leaves frameDiff as it was.
        if (detectResult != 0) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_NOT_FOUND;
        } else {
            if(eyeDetectInfo.streamInf[43] == 3) {
                if (i < minSelfPosDist) {
                    stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE;
                    stateTracker.frameDiff = i;
                } else if (i > maxSelfPosDist) {
                    stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR;
                    stateTracker.frameDiff = i;
                }
            }else{
                if (i < minSelfPosDist-2) {
                    stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE;
                    stateTracker.frameDiff = i;
                } else if (i > maxSelfPosDist+5) {
                    stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR;
                    stateTracker.frameDiff = i;
                }
            }
            int t = 0;
            int irisRowSum = 0;
            if (eyeDetectInfo.lImFlag != -1) {
                t++;
                irisRowSum += eyeDetectInfo.lIrisRow;
            }
            if (eyeDetectInfo.rImFlag != -1) {
                t++;
                irisRowSum += eyeDetectInfo.rIrisRow;
            }
            // Averages the rows of the eyes whose flags are not -1, and the tiny addend keeps the
            // divisor above zero. Rows 100 and 140 give Math.round(240 / 2.00001) = 120; with no
            // eye flagged the result is 0, which sets the too-up bit.
            irisRowSum = Math.round((irisRowSum / (t + 0.00001f)));
            // Fixed bounds in the detector's downsampled coordinates, checked on lIrisCol and
            // rIrisCol regardless of the eye flags.
            if (eyeDetectInfo.lIrisCol < 75) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_LEFT;
            }
            if (eyeDetectInfo.rIrisCol > 405) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_RIGHT;
            }
            if (irisRowSum > 250) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_DOWN;
            }
            if (irisRowSum < 50) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_UP;
            }
        }
        // Updates the glasses result from the fresh detection; streamInf[40] is shifted left by 2
        // afterwards, so the update reads the unshifted value.
        irIrisRecognition
                .IKIRGDresultInfoUpdate8ID(this.eyeDetectInfo, glassInfo);
        this.eyeDetectInfo.streamInf[40] <<= 2;
        Log.d("iris_info_v", "DnSmpDetect detectEye() IKIRIrisDetection() end irisWorkMode: " + workModeX + ", detectResult: " + detectResult + ", dnImROIH: " +
                downsampledHeight + ", dnImROIW: " + downsampledWidth + ", minIDIrisRd: " + minIrisIdDiameter + ", deviceType: " + deviceType);
        // Publishes this frame's positions, distance, shared progress and debug values to the
        // IKEnrIdenStatus singleton.
        enrIdenStatus.irisPos.xPixelLeft = imageInfo.leftEyeCol;
        enrIdenStatus.irisPos.yPixelLeft = imageInfo.leftEyeRow;
        enrIdenStatus.irisPos.xPixelRight = imageInfo.rightEyeCol;
        enrIdenStatus.irisPos.yPixelRight = imageInfo.rightEyeRow;
        enrIdenStatus.irisPos.dist = imageInfo.captureDist;
        enrIdenStatus.irisPos.radiusLeft = imageInfo.leftIrisRadius;
        enrIdenStatus.irisPos.radiusRight = imageInfo.rightIrisRadius;
        enrIdenStatus.workMode = irisState.workMode;
        enrIdenStatus.irisMode = irisMode;
        enrIdenStatus.leftIrisProgress = irisState.leftIrisProgress;
        enrIdenStatus.rightIrisProgress = irisState.rightIrisProgress;
        enrIdenStatus.reservedInfo[1] = irisState.fakeEyeNum;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_BLINK] = imageInfo.blink;
        enrIdenStatus.distEstimation = imageInfo.distEstimation;
        enrIdenStatus.uiueID = imageInfo.final_uiue_status;
        enrIdenStatus.detectType = imageInfo.detectType;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_FRAMENUM] = imageInfo.displayFrameNum;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_DETECT] = imageInfo.detectResult;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_SELECT] = imageInfo.selectResult;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_LEFT_QE] = imageInfo.leftQEResult;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_RIGHT_QE] = imageInfo.rightQEResult;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_LEFT_ENROLL] = imageInfo.leftEnrollResult;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_RIGHT_ENROLL] = imageInfo.rightEnrollResult;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_LEFT_GROUPENRCOUNT] = imageInfo.leftGroupCount;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_RIGHT_GROUPENRCOUNT] = imageInfo.rightGroupCount;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_LEFT_GROUPENRMODE] = imageInfo.leftGroupEnrMode;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_RIGHT_GROUPENRMODE] = imageInfo.rightGroupEnrMode;
        enrIdenStatus.reservedInfo[IKALGConstant.IK_RESERVEDINFO_DEBUG_GETROI] = imageInfo.getROIResult;
        // The status vote runs here only when detection failed.
        if (detectResult != 0) {
            updateEyeStatus();
        }
        // For ERR_INVALIDDEVICE and ERR_INVALIDDATE the method returns null after publishing
        // status; other results, failures included, go on to the crop step.
        if (detectResult != IKALGConstant.ERR_INVALIDDEVICE && detectResult != IKALGConstant.ERR_INVALIDDATE) {
            // The fixed-box call gets the gap between the device's default right and left iris
            // columns, suitablePosDist and the default left iris row. On single-eye devices it is
            // skipped and the result is -1.
            int dist = deviceInfo.getDefaultRightIrisCol() - deviceInfo.getDefaultLeftIrisCol();
            int width = suitablePosDist;
            int height = deviceInfo.getDefaultLeftIrisRow();
            int resultHct = Config.DEVICE_SINGLE_EYE ? -1 : irIrisEyeDetection.IKIRSetIDRt8FixedBox(downsampledBuffer, downsampledHeight, downsampledWidth,
                    7, deviceType, dist, width, height, this.eyeDetectInfo);

            if (resultHct == IKALGConstant.IR_Invalid_Device) {
                // Applies in work mode 1 when detection failed and tdy exceeds tdx. The counter
                // steps on each such frame, and the latch is set once it reaches a multiple of 5
                // and stays set until a frame breaks the condition. After a reset to 1, the fourth
                // qualifying frame brings it to 5 and defaults are used from then on.
                if (workModeX == 1 && detectResult != 0 && tdy > tdx) {
                    fallbackCount++;
                    if (fallbackCount % 5 == 0 || fallbackActive) {
                        fallbackActive = true;
                        // Device default positions, flags set to 0, and suitablePosDist as the
                        // distance, which passes the range checks below whenever suitablePosDist
                        // lies inside them.
                        this.eyeDetectInfo.lIrisCol = deviceInfo.getDefaultLeftIrisCol();
                        this.eyeDetectInfo.lIrisRow = deviceInfo.getDefaultLeftIrisRow();
                        this.eyeDetectInfo.lImFlag = 0;
                        this.eyeDetectInfo.rIrisCol = deviceInfo.getDefaultRightIrisCol();
                        this.eyeDetectInfo.rIrisRow = deviceInfo.getDefaultRightIrisRow();
                        this.eyeDetectInfo.rImFlag = 0;
                        this.eyeDetectInfo.lIrisRadius = this.eyeDetectInfo.rIrisRadius = deviceInfo.getDefaultIrisRadius();
                        this.eyeDetectInfo.captureDistance = suitablePosDist;
                        this.eyeDetectInfo.streamInf[38] = deviceType;
                    }
                } else {
                    // Within this branch, a frame that does not qualify resets the counter to 1
                    // and clears the latch.
                    fallbackCount = 1;
                    fallbackActive = false;
                }
            }

            if (Config.DEVICE_SINGLE_EYE) {
                // Single-eye devices use the same counter and latch with a period of 2, and fixed
                // coordinates 240 and 135 for both sides with flags 1 and 2.
                if (detectResult != 0 && tdy > tdx) {
                    fallbackCount++;
                    if (fallbackCount % 2 == 0 || fallbackActive) {
                        fallbackActive = true;
                        this.eyeDetectInfo.lIrisCol = 240;
                        this.eyeDetectInfo.lIrisRow = 135;
                        this.eyeDetectInfo.lImFlag = 1;
                        this.eyeDetectInfo.rIrisCol = 240;
                        this.eyeDetectInfo.rIrisRow = 135;
                        this.eyeDetectInfo.rImFlag = 2;
                        this.eyeDetectInfo.lIrisRadius = this.eyeDetectInfo.rIrisRadius = deviceInfo.getDefaultIrisRadius();
                        this.eyeDetectInfo.captureDistance = suitablePosDist;
                        this.eyeDetectInfo.streamInf[38] = deviceType;
                    }
                } else {
                    fallbackCount = 1;
                    fallbackActive = false;
                    // In work mode 0 a lone eye is moved to a needed side and the source side is
                    // cleared. With leftNeeded and rightNeeded both 1, a right-only eye is first
                    // moved left and the next check moves it back right, so a lone eye always ends
                    // on the right.
                    if (workModeX == 0 && leftNeeded == 1) {
                        if (this.eyeDetectInfo.lImFlag != 1 && this.eyeDetectInfo.rImFlag == 2) {
                            this.eyeDetectInfo.lImFlag = 1;
                            this.eyeDetectInfo.lBgC = this.eyeDetectInfo.rBgC;
                            this.eyeDetectInfo.lBgR = this.eyeDetectInfo.rBgR;
                            this.eyeDetectInfo.lIrisCol = this.eyeDetectInfo.rIrisCol;
                            this.eyeDetectInfo.lIrisRow = this.eyeDetectInfo.rIrisRow;
                            this.eyeDetectInfo.lIrisRadius = this.eyeDetectInfo.rIrisRadius;
                            this.eyeDetectInfo.lROIH = this.eyeDetectInfo.rROIH;
                            this.eyeDetectInfo.lROIW = this.eyeDetectInfo.rROIW;
                            this.eyeDetectInfo.rImFlag = -1;
                            // Copies 2 * IR_KD_POINTNUM entries starting at the row key points,
                            // then the openness entry.
                            for (int i2 = 0; i2 < IKConstant.IR_KD_POINTNUM << 1; i2++) {
                                this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01R + i2] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01R + i2];
                            }
                            this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_LOPEN] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_ROPEN];
                        }
                    }
                    if (workModeX == 0 && rightNeeded == 1) {
                        if (this.eyeDetectInfo.rImFlag != 2 && this.eyeDetectInfo.lImFlag == 1) {
                            this.eyeDetectInfo.rImFlag = 2;
                            this.eyeDetectInfo.rBgC = this.eyeDetectInfo.lBgC;
                            this.eyeDetectInfo.rBgR = this.eyeDetectInfo.lBgR;
                            this.eyeDetectInfo.rIrisCol = this.eyeDetectInfo.lIrisCol;
                            this.eyeDetectInfo.rIrisRow = this.eyeDetectInfo.lIrisRow;
                            this.eyeDetectInfo.rIrisRadius = this.eyeDetectInfo.lIrisRadius;
                            this.eyeDetectInfo.rROIH = this.eyeDetectInfo.lROIH;
                            this.eyeDetectInfo.rROIW = this.eyeDetectInfo.lROIW;
                            this.eyeDetectInfo.lImFlag = -1;
                            for (int i2 = 0; i2 < IKConstant.IR_KD_POINTNUM << 1; i2++) {
                                this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01R + i2] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01R + i2];
                            }
                            this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_ROPEN] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_LOPEN];
                        }
                    }
                    // In work mode 1 a lone eye is copied to the other side without clearing the
                    // source, so both sides hold the same eye; once one side is filled, the second
                    // check no longer matches.
                    if (workModeX == 1) {
                        if (this.eyeDetectInfo.lImFlag != 1 && this.eyeDetectInfo.rImFlag == 2) {
                            this.eyeDetectInfo.lImFlag = 1;
                            this.eyeDetectInfo.lBgC = this.eyeDetectInfo.rBgC;
                            this.eyeDetectInfo.lBgR = this.eyeDetectInfo.rBgR;
                            this.eyeDetectInfo.lIrisCol = this.eyeDetectInfo.rIrisCol;
                            this.eyeDetectInfo.lIrisRow = this.eyeDetectInfo.rIrisRow;
                            this.eyeDetectInfo.lIrisRadius = this.eyeDetectInfo.rIrisRadius;
                            this.eyeDetectInfo.lROIH = this.eyeDetectInfo.rROIH;
                            this.eyeDetectInfo.lROIW = this.eyeDetectInfo.rROIW;
                            for (int i2 = 0; i2 < IKConstant.IR_KD_POINTNUM << 1; i2++) {
                                this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01R + i2] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01R + i2];
                            }
                            this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_LOPEN] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_ROPEN];
                        }
                        if (this.eyeDetectInfo.rImFlag != 2 && this.eyeDetectInfo.lImFlag == 1) {
                            this.eyeDetectInfo.rImFlag = 2;
                            this.eyeDetectInfo.rBgC = this.eyeDetectInfo.lBgC;
                            this.eyeDetectInfo.rBgR = this.eyeDetectInfo.lBgR;
                            this.eyeDetectInfo.rIrisCol = this.eyeDetectInfo.lIrisCol;
                            this.eyeDetectInfo.rIrisRow = this.eyeDetectInfo.lIrisRow;
                            this.eyeDetectInfo.rIrisRadius = this.eyeDetectInfo.lIrisRadius;
                            this.eyeDetectInfo.rROIH = this.eyeDetectInfo.lROIH;
                            this.eyeDetectInfo.rROIW = this.eyeDetectInfo.lROIW;
                            for (int i2 = 0; i2 < IKConstant.IR_KD_POINTNUM << 1; i2++) {
                                this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_R01R + i2] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_L01R + i2];
                            }
                            this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_ROPEN] = this.eyeDetectInfo.streamInf[IKConstant.IR_VIDEO_KP_LOPEN];
                        }
                    }
                }
                // In work mode 0 an eye whose column lies outside 20% to 80% of tdy is dropped;
                // with tdy 120 the kept range is 24 to 96.
                if (workModeX == 0) {
                    int h6 = (int) (tdy * 0.2);
                    int h8 = (int) (tdy * 0.8);
                    if (this.eyeDetectInfo.lImFlag == 1) {
                        if (this.eyeDetectInfo.lIrisCol < h6 || this.eyeDetectInfo.lIrisCol > h8) {
                            this.eyeDetectInfo.lImFlag = -1;
                        }
                    }
                    if (this.eyeDetectInfo.rImFlag == 2) {
                        if (this.eyeDetectInfo.rIrisCol < h6 || this.eyeDetectInfo.rIrisCol > h8) {
                            this.eyeDetectInfo.rImFlag = -1;
                        }
                    }
                }
            }
            // Stored before scaling, so pushFrame receives downsampled positions.
            lastLeftRow = this.eyeDetectInfo.lIrisRow;
            lastLeftCol = this.eyeDetectInfo.lIrisCol;
            lastRightRow = this.eyeDetectInfo.rIrisRow;
            lastRightCol = this.eyeDetectInfo.rIrisCol;
            boolean needCutfg = true;
            // Outside [minIrisDist, maxIrisDist] in work modes 0 and 1, no crop is sent and
            // frameDiff keeps the distance. Work mode -1 never crops, because both cut flags need
            // mode 0 or 1.
            if (workModeX == 0 || workModeX == 1) {
                if (this.eyeDetectInfo.captureDistance < minIrisDist || this.eyeDetectInfo.captureDistance > maxIrisDist) {
                    needCutfg = false;
                    stateTracker.frameDiff = this.eyeDetectInfo.captureDistance;
                }
            }
            if (workModeY == 0) {
                // In face mode 0 an out-of-range distance is saved to frameDiff and replaced with
                // -1, which is what the caller and the crop copy see.
                if (this.eyeDetectInfo.captureDistance < minFaceDist || this.eyeDetectInfo.captureDistance > maxFaceDist) {
                    stateTracker.frameDiff = this.eyeDetectInfo.captureDistance;
                    this.eyeDetectInfo.captureDistance = -1;
                }
            }
            Log.d("iris_info_v", "DnSmpDetect detectEye() middle detectResult: " + detectResult + ", maxIrisDist:" + maxIrisDist +
                    ", minIrisDist:" + minIrisDist + ", minSelfPosDist:" + minSelfPosDist + ", maxSelfPosDist:" + maxSelfPosDist +
                    ", eyeDetectInfo.captureDistance: " + this.eyeDetectInfo.captureDistance);
            detectCount++;
            // map the detection back from the downsampled region to source-frame coordinates
            scaleDetectionInfo(this.eyeDetectInfo, (int) (ix * tdy), (int) (cropWidth * tdx));

            // A side is cropped only when it was detected and the distance check passed; in work
            // mode 0 it must also be needed.
            boolean cutLeftFlag = this.eyeDetectInfo.lImFlag != -1
                    && ((workModeX == 0 && leftNeeded == 1 && needCutfg == true)
                    || (workModeX == 1 && needCutfg == true));
            boolean cutRightFlag = this.eyeDetectInfo.rImFlag != -1
                    && ((workModeX == 0 && rightNeeded == 1 && needCutfg == true)
                    || (workModeX == 1 && needCutfg == true));
            // Radius in source pixels: the left radius when both eyes are present, otherwise the
            // one present, or 0 with neither.
            int eyeSize = 0;
            if (this.eyeDetectInfo.lImFlag != -1 && this.eyeDetectInfo.rImFlag != -1) {
                eyeSize = this.eyeDetectInfo.lIrisRadius;
            } else {
                if (this.eyeDetectInfo.lImFlag != -1) {
                    eyeSize = this.eyeDetectInfo.lIrisRadius;
                }
                if (this.eyeDetectInfo.rImFlag != -1) {
                    eyeSize = this.eyeDetectInfo.rIrisRadius;
                }
            }
            // Top-left corners of the crop windows, 240 rows above and 320 columns left of each
            // iris centre. An iris at row 300, column 400 gives lu 60 and ld 80; the right pair
            // becomes au and bu in cropAndSend.
            int ld = this.eyeDetectInfo.lIrisCol - 320;
            int lu = this.eyeDetectInfo.lIrisRow - 240;
            int rd = this.eyeDetectInfo.rIrisCol - 320;
            int ru = this.eyeDetectInfo.rIrisRow - 240;
            // A copy is sent so that cropAndSend's rewrites of positions and key points do not
            // change this.eyeDetectInfo, which is returned to the caller.
            EyeDetectionInfo sidband = new EyeDetectionInfo();
            EyeDetectionInfo sourceInfo = this.eyeDetectInfo;
            sidband.lROIH = sourceInfo.lROIH;
            sidband.lROIW = sourceInfo.lROIW;
            sidband.lBgR = sourceInfo.lBgR;
            sidband.lBgC = sourceInfo.lBgC;
            sidband.lImFlag = sourceInfo.lImFlag;
            sidband.lIrisRow = sourceInfo.lIrisRow;
            sidband.lIrisCol = sourceInfo.lIrisCol;
            sidband.lIrisRadius = sourceInfo.lIrisRadius;
            sidband.rROIH = sourceInfo.rROIH;
            sidband.rROIW = sourceInfo.rROIW;
            sidband.rBgR = sourceInfo.rBgR;
            sidband.rBgC = sourceInfo.rBgC;
            sidband.rImFlag = sourceInfo.rImFlag;
            sidband.rIrisRow = sourceInfo.rIrisRow;
            sidband.rIrisCol = sourceInfo.rIrisCol;
            sidband.rIrisRadius = sourceInfo.rIrisRadius;
            sidband.captureDistance = sourceInfo.captureDistance;
            // Only the first IR_VIDEO_HIST_INFO_LEN entries of streamInf are copied.
            System.arraycopy(sourceInfo.streamInf, 0, sidband.streamInf,
                    0, IKConstant.IR_VIDEO_HIST_INFO_LEN);
            // Sides that are not cropped are marked absent in the copy only; the returned object
            // keeps them.
            if(cutLeftFlag==false){
                sidband.lImFlag = -1;
                sidband.lIrisRadius=0;
            }
            if(cutRightFlag==false){
                sidband.rImFlag = -1;
                sidband.rIrisRadius=0;
            }
            cropAndSend(ctl, src, srcW, srcH, cutLeftFlag ? 1 : 0, lu, ld, cutRightFlag ? 1 : 0,
                    ru, rd, eyeSize, rotation, sidband);
            return this.eyeDetectInfo;
        }
        return null;
    }
    /**
     * Passes exposure and gain to the camera held by CameraManager; lastAE and lastGain are not
     * updated here.
     */
    public void updateAEandGain(int ae, float gain) {
        CameraManager.getInstance().getCamera().updateAEandGain(ae, gain);
    }
    /**
     * Crops both eye windows from the source and rewrites ps so its coordinates describe the
     * crops, not the frame. It then pushes the result to the controller and advances frameIndex,
     * which moves detectEye to the next ring slot.
     */
    private void cropAndSend(CaptureController ctl, byte[] src, int srcWidth, int srcHeight,
                             int leftCut, int lu, int ld, int rightCut, int au, int bu,
                             int eyeProlongSize, int rotation, EyeDetectionInfo ps) {
        // Each call allocates two 307200-byte buffers, the product of the 480 and 640 passed to
        // the crop. Only sides with a cut flag of 1 are passed on; the others go as null.
        byte[] ldata = new byte[307200];
        byte[] rdata = new byte[307200];
        int h = downsampledHeight;
        int w = downsampledWidth;
        // For deviceType 67, a downsampled dimension of exactly 272 is reported to pushFrame as
        // 268; the crop itself does not use h or w.
        if (deviceType == 67 && downsampledHeight == 272) {
            h -= 4;
        }
        if (deviceType == 67 && downsampledWidth == 272) {
            w -= 4;
        }
        int iNIRSequenceNum = deviceInfo.l2rFlag();
        irIrisRecognition.IKIRCropIRImFromYChannel(src, srcWidth, srcHeight, ldata, leftCut, lu, ld, rdata, rightCut, au, bu, 480, 640, rotation, iNIRSequenceNum);
        // Fixed layout for the crops: the left centre becomes row 240, column 320, and the right
        // side is offset by 480 rows, with its centre at row 720, column 320.
        ps.lBgC = 0;
        ps.lBgR = 0;
        ps.rBgC = 0;
        ps.rBgR = 480;
        ps.lIrisRow = 240;
        ps.lIrisCol = 320;
        ps.rIrisRow = 720;
        ps.rIrisCol = 320;
        // Key points move only for cut sides with a positive openness entry. Left row 300 with lu
        // 60 becomes 240; right row 500 with au 400 becomes 500 - 400 + 480 = 580.
        if (leftCut == 1 && ps.streamInf[IKConstant.IR_VIDEO_KP_LOPEN] > 0) {
            for (int i = 0; i < IKConstant.IR_KD_POINTNUM; i++) {
                ps.streamInf[IKConstant.IR_VIDEO_KP_L01R + i] = ps.streamInf[IKConstant.IR_VIDEO_KP_L01R + i] - lu;
                ps.streamInf[IKConstant.IR_VIDEO_KP_L01C + i] = ps.streamInf[IKConstant.IR_VIDEO_KP_L01C + i] - ld;
            }
        }
        if (rightCut == 1 && ps.streamInf[IKConstant.IR_VIDEO_KP_ROPEN] > 0) {
            for (int i = 0; i < IKConstant.IR_KD_POINTNUM; i++) {
                ps.streamInf[IKConstant.IR_VIDEO_KP_R01R + i] = ps.streamInf[IKConstant.IR_VIDEO_KP_R01R + i] - au + 480;
                ps.streamInf[IKConstant.IR_VIDEO_KP_R01C + i] = ps.streamInf[IKConstant.IR_VIDEO_KP_R01C + i] - bu;
            }
        }
        // detectCount is also incremented in detectEye, so it goes up twice for each frame sent.
        detectCount++;
        byte[] lvi = leftCut == 1 ? ldata : null;
        byte[] rvi = rightCut == 1 ? rdata : null;
        // frameIndex 10 used slot 9, so the next detectEye with 11 uses slot 0.
        frameIndex++;
        Log.d("iris_info_v", "DnSmpDetect cropIRImageKD leftValid:" + leftCut + ", rightValid:" + rightCut);
        // Pushed with the running frame count, the downsampled size and the last positions, which
        // are in downsampled coordinates.
        ctl.pushFrame(null, frameCount, h, w, lastLeftRow, lastLeftCol, lastRightRow,
                lastRightCol, lvi, rvi, eyeProlongSize, ps);
    }
    /**
     * Draws a region of the Y-channel image into abgr, inverting the rotation as detectEye does
     * and using the device's l2rFlag as the cut mode.
     */
    public void getBitmap(byte[] ycbrImage, int imWidth, int imHeight,int minRow, int minCol, int drImageHeight, int drImageWidth, int[] abgr, int rotation, int irisPosFlag) {
        int cutMode = deviceInfo.l2rFlag();
        irIrisRecognition.IKIRYChannelROIToBitmap8888(ycbrImage, imWidth, imHeight, minRow,
                minCol, drImageHeight, drImageWidth, abgr, (360 - rotation) % 360, cutMode, irisPosFlag);
    }
    /**
     * Inclusive check: with the defaults 0 and 1500, 1500 counts as normal and 1501 does not.
     */
    public boolean isNormalBrightness(int value) {
        if(value>=minBrightness&&value<=maxBrightness){
            return true;
        }
        return false;
    }
    // Chooses the status whose weighted count over the recent frames is highest.
    final void updateEyeStatus() {
        // Invalid device and date results set the status at once, ignoring the blink and hold
        // counters.
        if (imageInfo.detectResult == IKALGConstant.ERR_INVALIDDEVICE) {
            stateTracker.faceEyeStatus = IKALGConstant.ERR_INVALIDDEVICE;
            return;
        }
        if (imageInfo.detectResult == IKALGConstant.ERR_INVALIDDATE) {
            stateTracker.faceEyeStatus = IKALGConstant.ERR_INVALIDDATE;
            return;
        }
        // A pending blink check forces the blink status and holds it for the next 5 calls.
        if (stateTracker.blinkState == 1) {
            stateTracker.strongFakeCount = 5;
            stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_BLINK;
            return;
        }
        // Between votes the status stays unchanged while the counter runs down.
        if (stateTracker.strongFakeCount > 0) {
            stateTracker.strongFakeCount--;
            return;
        }
        // After a vote the result holds for the next 10 calls, so votes happen at most once every
        // 11 calls; a pending blink sets the hold to 5 instead.
        stateTracker.strongFakeCount = 10;
        final int vfsize = 5;
        // Reads up to the 5 newest slots, walking back from the current one; with fewer than 3
        // valid frames the status is 0.
        int availCount = Math.min(vfsize, stateTracker.validFrameNum);
        // Stays -1 if no category reaches the starting threshold of 3.
        stateTracker.faceEyeStatus = -1;
        if (stateTracker.validFrameNum < 3) {
            stateTracker.faceEyeStatus = 0;
            return;
        }
        int index = stateTracker.currentFrameIndex;
        // Each category's score grows by its weight for each frame carrying its bits, and it wins
        // when its running score reaches the best so far, which starts at 3. Ties go to the
        // category checked later, and order matters because frames are read from newest to oldest.
        // With two newest frames not found and three clean ones after, not-found reaches 4 at the
        // second frame and clean only reaches 3.
        int lastStatus = 3;
        int cleanCount = 0;
        int positionCount = 0;
        int irisErrorCount = 0;
        int occlusionCount = 0;
        int glassCount = 0;
        int glassSide = 0;
        int nearCount = 0;
        int farCount = 0;
        int failCount = 0;
        int alarmCount = 0;
        int rangeCount = 0;
        int radiusCount = 0;
        int rangeRepeatCount = 0;
        int reservedCount = 0;
        int blinkVotes = 0;
        for (int k = 0; k < availCount; k++) {
            int frameFlags = stateTracker.verifyFlags[index];
            if (frameFlags == 0) {
                cleanCount++;
                if (cleanCount >= lastStatus) {
                    stateTracker.faceEyeStatus = 0;
                    lastStatus = cleanCount;
                }
            }
            // Position, exposure and quality bits share one counter of weight 1, reported as
            // BAD_IMAGE_QUALITY.
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_UP) != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_DOWN) != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_LEFT) != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_RIGHT) != 0
                    || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EXPOSURE_UNDER) != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EXPOSURE_OVER) != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_BAD_IMAGE_QUALITY) != 0) {
                positionCount++;
                if (positionCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_BAD_IMAGE_QUALITY;
                    lastStatus = positionCount;
                }
            }
            // Motion and focus blur share a counter of weight 1, reported as MOTION_BLUR.
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_MOTION_BLUR) != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_FOCUS_BLUR) != 0) {
                irisErrorCount++;
                if (irisErrorCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_MOTION_BLUR;
                    lastStatus = irisErrorCount;
                }
            }
            // Openness, too-close, too-far and not-found each weigh 2 per frame.
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS) != 0) {
                occlusionCount += 2;
                if (occlusionCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS;
                    lastStatus = occlusionCount;
                }
            }
            // WITH_GLASS weighs 3 in work mode 0 and 2 otherwise, and WITH_GLASS_GOOD weighs 1.
            // Head-up and head-down bits move a tally that picks the head-up or head-down status
            // once it reaches 2 or -2.
            int glassFlag = frameFlags & IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
            if (glassFlag != 0 || (frameFlags & IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_GOOD) != 0) {
                if (glassFlag != 0) {
                    if (workModeX == 0) {
                        glassCount += 3;
                    } else {
                        glassCount += 2;
                    }
                } else {
                    glassCount++;
                }
                if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADUP) != 0) {
                    glassSide++;
                }
                if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADDOWN) != 0) {
                    glassSide--;
                }
                if (glassCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
                    if (glassSide >= 2) {
                        stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADUP;
                    }
                    if (glassSide <= -2) {
                        stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADDOWN;
                    }
                    lastStatus = glassCount;
                }
            }
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE) != 0) {
                nearCount += 2;
                if (nearCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE;
                    lastStatus = nearCount;
                }
            }
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR) != 0) {
                farCount += 2;
                if (farCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR;
                    lastStatus = farCount;
                }
            }
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_EYE_NOT_FOUND) != 0) {
                failCount += 2;
                if (failCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_EYE_NOT_FOUND;
                    lastStatus = failCount;
                }
            }
            // Weighs 10, enough to win from a single frame; a weight-3 category present in four of
            // the frames read before it can still reach 12 and win.
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_UNAUTHORIZED_ATTACK) != 0) {
                alarmCount += 10;
                if (alarmCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_UNAUTHORIZED_ATTACK;
                    lastStatus = alarmCount;
                }
            }
            // The 0x100000 bit is scored by two separate counters of weight 3, both reported as
            // CONTACTLENS; ATTACK and OUTDOOR bits also weigh 3.
            int rangeFlag = frameFlags & 0x100000;
            if (rangeFlag != 0) {
                rangeCount += 3;
                if (rangeCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_CONTACTLENS;
                    lastStatus = rangeCount;
                }
            }
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_ATTACK) != 0) {
                radiusCount += 3;
                if (radiusCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_ATTACK;
                    lastStatus = radiusCount;
                }
            }
            if (rangeFlag != 0) {
                rangeRepeatCount += 3;
                if (rangeRepeatCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_CONTACTLENS;
                    lastStatus = rangeRepeatCount;
                }
            }
            if ((frameFlags & IKALGConstant.IRIS_FRAME_STATUS_OUTDOOR) != 0) {
                reservedCount += 3;
                if (reservedCount >= lastStatus) {
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_OUTDOOR;
                    lastStatus = reservedCount;
                }
            }
            if(stateTracker.blinkState == 1){
                blinkVotes+=50;
                if(blinkVotes>=lastStatus){
                    stateTracker.faceEyeStatus = IKALGConstant.IRIS_FRAME_STATUS_BLINK;
                    return ;
                }
            }
            // Steps to the previous slot, wrapping from 0 to 9.
            index--;
            if (index < 0) {
                index += 10;
            }
        }
    }
    /**
     * Sets the contact-lens bit on the current slot for result codes -8720 to -8717 inclusive; any
     * other value leaves it unchanged.
     */
    final void flagRangeError(int von) {
        int index = stateTracker.currentFrameIndex;
        if (von >= -8720 && von <= -8717) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_CONTACTLENS;
        }
    }
    /**
     * Reads the quality-result entry of both eyes and sets bits on the current slot when either
     * eye reports a matching code. SIFT and LBP fake results add ATTACK plus their own sub-bit,
     * and the four contact-lens codes add CONTACTLENS; other nonzero codes add nothing.
     */
    final void flagIrisErrors(IrisImageInfo left, IrisImageInfo right) {
        int index = stateTracker.currentFrameIndex;
        int lresult = left.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
        int rresult = right.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
        if (lresult == 0 && rresult == 0) {
            return;
        }
        if (lresult == IKALGConstant.LD_Fake_Iris_SIFT
                || rresult == IKALGConstant.LD_Fake_Iris_SIFT) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_ATTACK;
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_ATTACK_SIFT;
        }
        if (lresult == IKALGConstant.LD_Fake_Iris_LBP
                || rresult == IKALGConstant.LD_Fake_Iris_LBP) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_ATTACK;
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_ATTACK_LBP;
        }
        if (lresult == IKALGConstant.LD_Fake_Contact_Lense_SIFT
                || rresult == IKALGConstant.LD_Fake_Contact_Lense_SIFT
                || lresult == IKALGConstant.LD_Fake_Contact_Lense_SIFT_Weak
                || rresult == IKALGConstant.LD_Fake_Contact_Lense_SIFT_Weak
                || lresult == IKALGConstant.LD_Fake_Contact_Iris_LBP
                || rresult == IKALGConstant.LD_Fake_Contact_Iris_LBP
                || lresult == IKALGConstant.LD_Fake_Contact_Iris_LBP_weak
                || rresult == IKALGConstant.LD_Fake_Contact_Iris_LBP_weak) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_CONTACTLENS;
        }
    }
    /**
     * Estimates the distance with the native call, falling back to captureDistance when it returns
     * nonzero, and stores the value in fancy[0] and frameDiff. f1, f2 and fancy must each hold at
     * least one element, and unlike detectEye the bounds are not widened.
     */
    final void updateDistStatus(int[] f1, int[] f2, int[] fancy) {
        fancy[0] = -1;
        int result = irIrisEyeDetection
                .IKIRGetDistEstimation(deviceType,
                        eyeDetectInfo.captureDistance, eyeDetectInfo.streamInf[42],
                        eyeDetectInfo.streamInf[43], f1[0], f2[0], fancy);
        if (result != 0) {
            fancy[0] = eyeDetectInfo.captureDistance;
        }
        final int index = stateTracker.currentFrameIndex;
        // -1 is excluded from the too-close test, so an unknown distance adds no bit. With bounds
        // 20 and 50, 15 is too close, 60 is too far and -1 is neither.
        if (fancy[0] < minSelfPosDist && fancy[0] != -1) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE;
        } else if (fancy[0] > maxSelfPosDist) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR;
        }
        // Set on every call, -1 included.
        stateTracker.frameDiff = fancy[0];
        Log.d("iris_info_d", "DnSmpDetect IKALG_UpdateDistStatus8IDIS curDist:" + fancy[0] + ", result:" + result);
    }
    /**
     * Adds openness, glasses, exposure, blur and iris-size bits for one eye to the current slot;
     * eyes with imType -1 are skipped.
     */
    final void flagVisibility(IrisImageInfo info) {
        if (info.imType == -1) {
            return;
        }
        int index = stateTracker.currentFrameIndex;
        if (workModeX == 1){
            // Limits depend on the mode: mode 1 flags a visible percentage of 1 to 44 or an open
            // level of 1 to 15, and mode 0 flags 1 to 54 or 1 to 17. Zero values and other modes
            // are not flagged.
            if ((info.percentVisible < 45 && info.percentVisible > 0)||(info.irisInfoUnkonwn[IKALGConstant.InfoSpace_OpenLevel] < 16 && info.irisInfoUnkonwn[IKALGConstant.InfoSpace_OpenLevel] > 0)) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS;
            }
        }else if (workModeX == 0){
            if ((info.percentVisible < 55 && info.percentVisible > 0)||(info.irisInfoUnkonwn[IKALGConstant.InfoSpace_OpenLevel] < 18 && info.irisInfoUnkonwn[IKALGConstant.InfoSpace_OpenLevel] > 0)) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS;
            }
        }
        int glassFlag = info.irisInfoUnkonwn[IKALGConstant.InfoSpace_GlassFlag];
        int glassPos = info.irisInfoUnkonwn[IKALGConstant.InfoSpace_GlassPosFlag];
        int qualityResult = info.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
        // In mode 1 with no error, a glasses flag of 1 is cleared in info and recorded with the
        // lighter 0x80000 bit instead of 0x4000.
        if (qualityResult == 0){
            if(workModeX == 1 && glassFlag  == 1){
                info.irisInfoUnkonwn[IKALGConstant.InfoSpace_GlassFlag] = 0;
                // Re-read after clearing, so the WITH_GLASS check below does not also fire; info
                // itself stays changed for later readers.
                glassFlag = info.irisInfoUnkonwn[IKALGConstant.InfoSpace_GlassFlag];
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_GOOD;
                if (glassPos == 1) {
                    stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADUP;
                } else if (glassPos == 2) {
                    stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADDOWN;
                }
            }
        }
        // In mode 0, or with a nonzero quality result, a glasses flag of 1 sets WITH_GLASS plus
        // the head-position bit for positions 1 and 2.
        if (glassFlag  == 1) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
            if (glassPos == 1) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADUP;
            } else if (glassPos == 2) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS_HEADDOWN;
            }
        }
        // Each quality code maps to one bit by equality: saturation to exposure, defocus and
        // motion to the blur bits, the two open-eye codes to openness, and small or big iris to
        // too far or too close.
        if (qualityResult == IKALGConstant.IR_QE_BadSaturationLow) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EXPOSURE_UNDER;
        }
        if (qualityResult == IKALGConstant.IR_QE_BadSaturationHigh) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EXPOSURE_OVER;
        }
        if (qualityResult == IKALGConstant.IR_QE_DEFOCUS) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_FOCUS_BLUR;
        }
        if (qualityResult == IKALGConstant.IR_QE_MOTION_BLUR) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_MOTION_BLUR;
        }
        if (qualityResult == IKALGConstant.DETECT_OPENEYE_ONE) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS;
        }
        if (qualityResult == IKALGConstant.DETECT_OPENEYE_TWO) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS;
        }
        if (qualityResult == IKALGConstant.IR_QE_TOO_SMALL_IRIS) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR;
        }
        if (qualityResult == IKALGConstant.IR_QE_TOO_BIG_IRIS) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE;
        }
    }
    /**
     * Scores the current slot's attack bits into dimFakeCount, capped at 30, and returns
     * IKALG_InsecurityFrame whenever any bit was present. A frame without them lowers dimFakeCount
     * by 1 and counts toward a run of 10 clean frames that zeroes it. After a capped 30, nine
     * clean frames bring it to 21, and the tenth lowers it to 20 and then resets it to 0.
     */
    final int updateDropCounter() {
        int localFrameStatus = stateTracker.verifyFlags[stateTracker.currentFrameIndex];
        boolean drop = false;
        if ((localFrameStatus & IKALGConstant.IRIS_FRAME_STATUS_UNAUTHORIZED_ATTACK) != 0) {
            stateTracker.dimFakeCount += 5;
            stateTracker.unknownAlarmNum += 1;
            stateTracker.sideBlurFakeCount = 0;
            drop = true;
        }
        if ((localFrameStatus & IKALGConstant.IRIS_FRAME_STATUS_CONTACTLENS) != 0) {
            stateTracker.dimFakeCount += 3;
            stateTracker.sideBlurFakeCount = 0;
            drop = true;
        }
        if ((localFrameStatus & IKALGConstant.IRIS_FRAME_STATUS_ATTACK_LINE) != 0) {
            stateTracker.dimFakeCount += 2;
            stateTracker.alarmLevel += 1;
            stateTracker.alarmMask += 1;
            stateTracker.sideBlurFakeCount = 0;
            drop = true;
        }
        if ((localFrameStatus & IKALGConstant.IRIS_FRAME_STATUS_ATTACK_FREQ) != 0) {
            stateTracker.dimFakeCount += 3;
            stateTracker.antiNoiseFlag += 1;
            stateTracker.alarmMask += 1;
            stateTracker.sideBlurFakeCount = 0;
            drop = true;
        }
        if ((localFrameStatus & IKALGConstant.IRIS_FRAME_STATUS_ATTACK_LBP) != 0) {
            stateTracker.dimFakeCount += 3;
            stateTracker.antiNoiseLevel += 1;
            stateTracker.alarmMask += 1;
            stateTracker.sideBlurFakeCount = 0;
            drop = true;
        }
        if ((localFrameStatus & IKALGConstant.IRIS_FRAME_STATUS_ATTACK_SIFT) != 0) {
            stateTracker.dimFakeCount += 3;
            stateTracker.antiNoiseSum += 1;
            stateTracker.alarmMask += 1;
            stateTracker.sideBlurFakeCount = 0;
            drop = true;
        }
        if (stateTracker.dimFakeCount > 30) {
            stateTracker.dimFakeCount = 30;
        }
        if (!drop) {
            if (stateTracker.dimFakeCount > 0) {
                stateTracker.dimFakeCount -= 1;
            }
            stateTracker.sideBlurFakeCount += 1;
            if (stateTracker.sideBlurFakeCount >= 10) {
                stateTracker.sideBlurFakeCount = 0;
                stateTracker.dimFakeCount = 0;
            }
        }else{
            return IKALGConstant.IKALG_InsecurityFrame;
        }
        // On clean frames a pending blink check takes priority; after it, any remaining
        // dimFakeCount returns IKALG_AfterInsecurityFrame.
        if (stateTracker.blinkState == 1) {
            return IKALGConstant.IKALG_NO_Blink;
        }
        if (stateTracker.dimFakeCount > 0) {
            return IKALGConstant.IKALG_AfterInsecurityFrame;
        }
        return 0;
    }
    /**
     * Turns a detection or feature result into bits on the current slot. Heavy-occlusion codes
     * mark openness, any other negative code marks bad image quality, and the small and big iris
     * codes add too far and too close.
     */
    final void flagDetectError(int detRes) {
        int index = stateTracker.currentFrameIndex;
        if(detRes == IKALGConstant.IR_FE_HEAVY_OCC_IM_ERR||detRes == IKALGConstant.IR_FE_HEAVY_OCC_CODE_ERR){
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_BAD_EYE_OPENNESS;
        }else {
            if (detRes < 0) {
                stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_BAD_IMAGE_QUALITY;
            }
        }
        if (detRes == IKALGConstant.IR_QE_TOO_SMALL_IRIS) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_FAR;
        }
        if (detRes == IKALGConstant.IR_QE_TOO_BIG_IRIS) {
            stateTracker.verifyFlags[index] |= IKALGConstant.IRIS_FRAME_STATUS_EYE_TOO_CLOSE;
        }
    }
    public void reset() {}
    public void resetDevVerify() {}
    public void setMinimumFocus(int mf) {
        minimumFocus = mf;
    }
    public void setMinimumEyeOpenness(int em) {
        minimumEyeOpenness = em;
    }
    public void setMinimumDiameter(int min) {
        minimumDiameter = min;
    }
    public void setMaximumDiameter(int max) {
        maximumDiameter = max;
    }
    public int getMinimumFocus() {
        return minimumFocus;
    }
    public int getMinimumDiameter() {
        return minimumDiameter;
    }
    public int getMaximumDiameter() {
        return maximumDiameter;
    }
    /**
     * detectEye resets this to 0 at the start of every call.
     */
    public int getFocusValue() {
        return focusValue;
    }
    public int getIrisDiameter() {
        return irisDiameter;
    }
    /**
     * Value from the last successful detection, or 0 before any.
     */
    public int getOpenness() {
        return openness;
    }
}
