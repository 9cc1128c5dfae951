/*
 * Runs iris enrollment on a background AsyncTask: it pulls batches of selected iris images from an
 * ImageSource and passes each image to the native enrollment call for whichever eye still needs
 * images. Accepted images are gathered three at a time into a per-eye SelectInfo buffer until the
 * configured need count is reached. Each completed triple is checked against the templates already
 * accepted, and a thirty-slot ring of recent images per eye lets processEnrolledGroup rebuild the
 * buffer from the group the others agree with most. State is shared through the ThresholdConfig,
 * DnSmpDetect, SecurityState and IKALGImageInfo singletons and the static EyeImageHolder triples,
 * so resetEnrollState must run before the first image. On success both eyes' templates get one
 * shared random UID, onPostExecute packs the buffers into EnrFeatrueStruct results for the
 * listener, and releaseAll then drops every buffer.
 */
package com.belvaria.ia.capture;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.ia.eye.EyeImageHolder;
import com.belvaria.ia.state.GroupEnrollInfo;
import com.belvaria.ia.state.SecurityState;
import com.belvaria.ia.state.SelectInfo;
import com.belvaria.ia.state.ThresholdConfig;
import com.belvaria.irisalgo.bean.IKALGImageInfo;
import com.belvaria.irisalgo.util.Config;
import com.belvaria.irisalgo.util.EnrFeatrueStruct;
import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.irisalgo.util.IKALGConstant;
import com.belvaria.irisalgo.util.IrisInfo;
import com.belvaria.sc.params.EnrollConfig;
import com.drarovex.scanner.util.ImageUtil;

import drarovex.algo.algorithm.GlassDetectionInfo;
import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.IrisMatchIndex;
import drarovex.algo.algorithm.JIrisImageInfoArray;
import drarovex.algo.algorithm.irIrisRecognition;

import java.lang.ref.SoftReference;

/**
 * Result codes are returned from doInBackground and handed to onPostExecute: 0 for completion or a
 * plain stop, and otherwise an error code such as -2101, ERR_OVERTIME or IKALG_Invalid_EyeMode.
 */
public class RegisterInfoSaveTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Source of image batches, which takeSelectedImage hands out one at a time inside the loop.
     */
    private ImageSource imageQueue;
    /**
     * Shared detector singleton; this task reads its irisMode and workModeX, and exchanges
     * leftNeeded, rightNeeded, retryFrames and prevIrisTarget with it.
     */
    private DnSmpDetect detector;
    /**
     * Volatile so that requestStop, called from another thread, is seen by the loop in
     * doInBackground.
     */
    private volatile boolean stopped = false;
    private EnrollConfig settings;
    private IKALGImageInfo imageInfo;
    private SecurityState enrollFlags;
    private GlassDetectionInfo glassInfo;
    /**
     * Eye selection: 0 and 3 enroll both eyes, 1 the left eye only and 2 the right eye only; it is
     * forced to 1 on single-eye devices.
     */
    private int eyeType;
    /**
     * Arrays of one element, so that processEnrolledGroup can reset the caller's enrollment result
     * to 0 by reference.
     */
    private int[] leftResult = new int[1];
    private int[] rightResult = new int[1];
    /**
     * Time since the loop started, checked against timeoutMs on each pass.
     */
    private long elapsedMs = 0;
    /**
     * Copied from detector.workModeX; only 0 gets past the validation in doInBackground.
     */
    private int enrollMode = -1;
    public AlgoListeners.OnExitListener exitListener = null;
    public AlgoListeners.OnEnrollCompleteListener enrollCompleteListener = null;
    public AlgoListeners.OnEnrollProgressListener progressListener = null;
    /**
     * The constructor always replaces this initial value with a value between 30000 and 60000.
     */
    private int timeoutMs = 120000;
    /**
     * 1 while an eye still needs images and 0 once it is done or not wanted; passed by reference
     * so processEnrolledGroup can clear it.
     */
    private int[] leftNeeded = new int[1];
    private int[] rightNeeded = new int[1];
    /**
     * Set to 2 in mode 0 and compared with irisEnrStage to decide when the task has finished.
     */
    private int startState = -1;
    /**
     * Per-eye output buffers; count is the number of images kept and total the eye code (1 left, 2
     * right) set by resetEnrollState.
     */
    private SelectInfo leftBuffer;
    private SelectInfo rightBuffer;
    /**
     * Ring of the most recent images and templates per eye, used by processEnrolledGroup to choose
     * a group by vote.
     */
    private GroupEnrollInfo leftGroups;
    private GroupEnrollInfo rightGroups;
    /**
     * Shared singleton that holds per-eye progress, successEyes and the enrollment stages read by
     * the loop.
     */
    private ThresholdConfig enrollState;
    /**
     * 6144 bytes is twelve 512-byte templates, so this buffer holds the twelve accepted images per
     * eye that the largest need count (12) can reach.
     */
    private byte[] leftTemplates = new byte[6144];
    /**
     * Same layout as leftTemplates: the accepted image at index n keeps its 512-byte template at
     * offset n * 512.
     */
    private byte[] rightTemplates = new byte[6144];
    /**
     * Copies of locImage taken when an eye's triple is cropped; onPostExecute copies them into the
     * first result entry only when SAVE_IMAGEDATA is set.
     */
    private byte[] leftLocalImage;
    private byte[] rightLocalImage;
    private boolean forceCapture = false;
    /**
     * Crop size and iris radius from the last cropIrisImage call for each eye, always rounded down
     * to multiples of 4.
     */
    private int leftCropRows = 0;
    private int leftCropCols = 0;
    private int leftIrisRadius = 0;
    private int rightCropRows = 0;
    private int rightCropCols = 0;
    private int rightIrisRadius = 0;
    /**
     * Number of images already accepted into each eye's buffer, always a multiple of 3; enrollment
     * results are added to it to give the displayed progress.
     */
    private int[] leftCountBase = new int[1];
    private int[] rightCountBase = new int[1];

    /**
     * The overtime setting is read in seconds. For example 45 gives 45000 ms, while 20 or 120 fall
     * back to 60000 ms. A need count below 3 is raised to 3 in the shared EnrollConfig itself, and
     * the upper limit of 12 is checked later in doInBackground. Both SelectInfo buffers and both
     * group rings get fresh IrisImageInfo objects here, so copyImageInfo always has target arrays
     * to write into.
     */
    public RegisterInfoSaveTask(ImageSource imageSource, Context context, EnrollConfig config) {
        this.imageQueue = imageSource;
        this.settings = config;
        this.forceCapture = config.getForceCapture();
        this.imageInfo = IKALGImageInfo.getInstance();
        this.enrollFlags = SecurityState.getInstance();
        this.glassInfo = GlassDetectionInfo.getInstance();
        this.detector = DnSmpDetect.getInstance();
        this.eyeType = this.detector.irisMode;
        if (Config.DEVICE_SINGLE_EYE) {
            this.eyeType = 1;
        }

        this.enrollMode = this.detector.workModeX;
        this.timeoutMs = this.settings.getOverTime();
        if (this.timeoutMs >= 30 && this.timeoutMs <= 60) {
            this.timeoutMs *= 1000;
        } else {
            this.timeoutMs = 60000;
        }

        if (this.settings.getIrisNeedCount() < 3) {
            this.settings.setIrisNeedCount(3);
        }

        this.enrollState = ThresholdConfig.getInstance();
        this.enrollState.workMode = this.enrollMode;
        this.leftBuffer = new SelectInfo();
        this.rightBuffer = new SelectInfo();
        initBuffer(this.leftBuffer);
        initBuffer(this.rightBuffer);
        this.leftGroups = new GroupEnrollInfo();
        this.rightGroups = new GroupEnrollInfo();
        initGroup(this.leftGroups);
        initGroup(this.rightGroups);
    }

    /**
     * Puts a fresh IrisImageInfo in every ring slot and zeroes the counters, so the ring starts
     * empty at slot 0.
     */
    private static void initGroup(GroupEnrollInfo group) {
        group.total = 0;
        group.count = 0;
        group.currentIndex = 0;

        for (int i = 0; i < group.eyeImages.length; i++) {
            group.eyeImages[i] = new IrisImageInfo();
        }
    }

    /**
     * Does nothing for null; otherwise zeroes the counters and empties every slot, so the group
     * cannot be used again until initGroup runs.
     */
    private static void releaseGroup(GroupEnrollInfo group) {
        if (group == null) {
            return;
        }
        group.total = 0;
        group.count = 0;
        group.currentIndex = 0;

        for (int i = 0; i < group.eyeImages.length; i++) {
            group.eyeImages[i] = null;
        }
    }

    /**
     * Puts a fresh IrisImageInfo in every slot, sized to the whole images array rather than to the
     * need count.
     */
    private static void initBuffer(SelectInfo buffer) {
        buffer.count = 0;
        buffer.total = 0;

        for (int i = 0; i < buffer.images.length; i++) {
            buffer.images[i] = new IrisImageInfo();
        }
    }

    /**
     * Does nothing for null; otherwise zeroes the counters and sets every slot to null.
     */
    private static void releaseBuffer(SelectInfo buffer) {
        if (buffer == null) {
            return;
        }
        buffer.count = 0;
        buffer.total = 0;

        for (int i = 0; i < buffer.images.length; i++) {
            buffer.images[i] = null;
        }
    }

    /**
     * Clears an eye only when that eye is still needed and prevIrisTarget names it (1 left, 2
     * right) or is 0, which means both. The clear covers its accepted count, its progress, its
     * buffer slots up to the need count, its three EyeImageHolder images and its last result. It
     * ends by setting retryFrames to 0 and prevIrisTarget to -1, so a retry clears only once.
     */
    private void resetEnrollState() {
        if (this.leftNeeded[0] == 1 && (this.detector.prevIrisTarget == 1 || this.detector.prevIrisTarget == 0)) {
            this.leftCountBase[0] = 0;
            this.enrollState.leftIrisProgress = 0;
            if (this.leftBuffer != null) {
                this.leftBuffer.count = 0;
                // total records the eye code for this buffer: 1 here, 2 for the right buffer.
                this.leftBuffer.total = 1;

                // Only the first need-count slots are cleared, since no more than that many are
                // filled by accepted triples.
                for (int i = 0; i < this.settings.getIrisNeedCount(); i++) {
                    irIrisRecognition.IKIRInitIrisInfo(this.leftBuffer.images[i]);
                }
            }

            // The EyeImageHolder arrays hold the triple under construction; three slots match the
            // three images that make up one accepted group.
            for (int i = 0; i < 3; i++) {
                irIrisRecognition.IKIRInitIrisInfo(EyeImageHolder.leftEnrollImages.IrisImageInfoArray[i]);
            }

            EyeImageHolder.leftEnrollImages.count = 0;
            this.leftResult[0] = 0;
        }

        if (this.rightNeeded[0] == 1 && (this.detector.prevIrisTarget == 2 || this.detector.prevIrisTarget == 0)) {
            this.rightCountBase[0] = 0;
            this.enrollState.rightIrisProgress = 0;
            if (this.rightBuffer != null) {
                this.rightBuffer.count = 0;
                this.rightBuffer.total = 2;

                for (int i = 0; i < this.settings.getIrisNeedCount(); i++) {
                    irIrisRecognition.IKIRInitIrisInfo(this.rightBuffer.images[i]);
                }
            }

            for (int i = 0; i < 3; i++) {
                irIrisRecognition.IKIRInitIrisInfo(EyeImageHolder.rightEnrollImages.IrisImageInfoArray[i]);
            }

            EyeImageHolder.rightEnrollImages.count = 0;
            this.rightResult[0] = 0;
        }

        this.detector.retryFrames = 0;
        this.detector.prevIrisTarget = -1;
    }

    /**
     * Checks the mode and eye settings, then loops over image batches until the enrollment stage
     * leaves 1, the task is stopped or cancelled, or the timeout passes. Each image goes to the
     * left and/or right eye by imType, and each eye's triple is processed once its enrollment
     * result reaches 3. The task completes when successEyes matches eyeType. The return value
     * reaches onPostExecute: 0 on completion or stop, ERR_OVERTIME on timeout, and -2101 or
     * IKALG_Invalid_EyeMode when the settings are rejected.
     */
    @Override
    protected Integer doInBackground(String... strings) {
        this.leftNeeded[0] = 0;
        this.rightNeeded[0] = 0;
        this.startState = -1;

        // Only mode 0 sets irisEnrStage to 1 and startState to 2, so any other mode never enters the loop
        // body.
        if (this.enrollMode == 0) {
            this.enrollState.irisEnrStage = 1;
            this.startState = 2;
            // Modes 0 and 3 both need both eyes; the difference shows up later in the completion
            // test, where only mode 3 needs successEyes to be exactly 3.
            switch (this.eyeType) {
                case 0:
                    this.leftNeeded[0] = 1;
                    this.rightNeeded[0] = 1;
                    break;
                case 1:
                    this.leftNeeded[0] = 1;
                    this.rightNeeded[0] = 0;
                    break;
                case 2:
                    this.leftNeeded[0] = 0;
                    this.rightNeeded[0] = 1;
                    break;
                case 3:
                    this.leftNeeded[0] = 1;
                    this.rightNeeded[0] = 1;
                    break;
                default:
                    return IKALGConstant.IKALG_Invalid_EyeMode;
            }
        } else {
            this.enrollState.irisEnrStage = -1;
            this.startState = -1;
            this.leftNeeded[0] = 0;
            this.rightNeeded[0] = 0;
        }

        // This override runs after the switch, so a single-eye device enrolls only the left eye
        // whatever eyeType was chosen.
        if (Config.DEVICE_SINGLE_EYE) {
            this.leftNeeded[0] = 1;
            this.rightNeeded[0] = 0;
        }

        // The detector gets a copy of which eyes are still wanted; the loop updates it again after
        // each eye's image is handled.
        this.detector.leftNeeded = this.leftNeeded[0];
        this.detector.rightNeeded = this.rightNeeded[0];

        // Any mode other than 0 returns -2101 here. In mode 0 the call also fails when eyeType is
        // -1 or the need count is outside 3 to 12. For example, a need count of 13 returns -2101.
        if (this.enrollMode != 0 || this.enrollMode == 1 || this.enrollMode == 0 && (this.eyeType == -1 || this.settings.getIrisNeedCount() < 3 || this.settings.getIrisNeedCount() > 12)) {
            return -2101;
        }

        // prevIrisTarget 0 makes resetEnrollState clear both eyes, as long as each is needed,
        // before the first image.
        this.detector.prevIrisTarget = 0;
        long startTime = 0;
        this.resetEnrollState();
        startTime = System.currentTimeMillis();

        // The loop keeps running while either irisEnrStage or faceEnrStage is 1. It returns early on timeout or on
        // completion.
        while (!this.isCancelled() && !this.stopped && (1 == this.enrollState.irisEnrStage || 1 == this.enrollState.faceEnrStage)) {
            try {
                this.elapsedMs = System.currentTimeMillis() - startTime;
                if (this.elapsedMs > this.timeoutMs) {
                    return IKALGConstant.ERR_OVERTIME;
                }

                // processEnrolledGroup sets retryFrames to 1 when a new triple fails to match the
                // accepted templates. The eye named in prevIrisTarget is then cleared here before
                // the next batch, so enrollment for that eye starts over from zero.
                if (this.detector.retryFrames == 1) {
                    this.resetEnrollState();
                    this.detector.retryFrames = 0;
                    this.detector.prevIrisTarget = -1;
                }

                // A null batch still triggers a progress report in mode 0, so listeners keep
                // receiving the current counts while no images arrive.
                ImageBatch imageRset = this.imageQueue.takeSelectedImage();
                if (imageRset == null) {
                    Log.d("iris_info_d", "SaveRegisterInfoAsync takeSelectedImage() algoImage == null");
                    if (this.enrollMode == 0) {
                        this.reportProgress(this.enrollState.leftIrisProgress, this.enrollState.rightIrisProgress, this.settings.getIrisNeedCount());
                    }
                } else {
                    for (IrisImageInfo iris : imageRset.images) {
                        // With forceCapture set, slot 99 of irisInfoUnkonwn gets one of two marker
                        // values chosen by SelectImageTask.captureOverTime; otherwise it is set to
                        // 0.
                        if (this.forceCapture) {
                            if (SelectImageTask.captureOverTime) {
                                iris.irisInfoUnkonwn[99] = 517;
                            } else {
                                iris.irisInfoUnkonwn[99] = 518;
                            }

                            Log.d("iris_info_d", "Enroll: forceCapture: " + this.forceCapture + "captureOverTime: " + SelectImageTask.captureOverTime + " irisInfoUnkonwn[99]: " + iris.irisInfoUnkonwn[99]);
                        } else {
                            iris.irisInfoUnkonwn[99] = 0;
                        }

                        // An image of type 0 is offered to both eyes, type 1 only to the left eye
                        // and type 2 only to the right eye.
                        if (this.leftNeeded[0] == 1 && (iris.imType == 1 || iris.imType == 0)) {
                            this.leftResult[0] = irIrisRecognition.IKIREnrollment(EyeImageHolder.leftEnrollImages, iris);
                            Log.d("iris_info_d", "SaveRegisterInfoAsync IKIREnrollment() resultL : " + this.leftResult[0]);
                            this.imageInfo.leftEnrollResult = this.leftResult[0];
                            // The result is passed to the detector before the triple is checked,
                            // so errors are flagged even for images that are not counted.
                            this.detector.flagDetectError(this.leftResult[0]);
                            irIrisRecognition.IKIRGDresultInfoUpdate8Loc(iris, this.leftResult[0], this.glassInfo);
                            if (Config.IfDetectFakeEye || Config.IfDetectContactLenses) {
                                this.detector.flagRangeError(this.leftResult[0]);
                            }

                            // Progress is accepted images plus the current triple's result. For
                            // example, a count base of 3 and a result of 2 show 5. Zero or
                            // negative results leave the shown progress unchanged.
                            if (this.leftResult[0] > 0) {
                                this.enrollState.leftIrisProgress = this.leftCountBase[0] + this.leftResult[0];
                                Config.totalEnrImNumL = this.enrollState.leftIrisProgress;
                            }

                            // blinkState is latched once, when both eyes first reach 3 images.
                            if (this.detector.blinkThreshold > 0 && this.enrollFlags.blinkState == 0 && this.enrollState.leftIrisProgress >= 3 && this.enrollState.rightIrisProgress >= 3) {
                                this.enrollFlags.blinkState = 1;
                                this.enrollFlags.strongFakeCount = 0;
                            }

                            // This runs each time a triple reaches 3 images, and it always
                            // rewrites the ISO crop of buffer slot 0 from that triple's first
                            // image, before the triple is processed.
                            if ((Config.ifSTQC || Config.SAVE_IMAGEDATA) && this.leftResult[0] == 3) {
                                this.cropIrisImage(EyeImageHolder.leftEnrollImages.IrisImageInfoArray[0], true);
                            }

                            // A result of 3 or more means the current triple is full, so it is
                            // checked, stored and counted by processEnrolledGroup; the returned 1
                            // or 0 records whether the buffer was rebuilt by vote.
                            if (this.leftResult[0] >= 3) {
                                int temp = this.processEnrolledGroup(1, this.leftCountBase, this.leftResult, this.leftNeeded, this.leftTemplates, this.leftBuffer, EyeImageHolder.leftEnrollImages, this.enrollState, this.leftGroups);
                                this.imageInfo.leftGroupCount = this.leftGroups.count;
                                this.imageInfo.leftGroupEnrMode = temp;
                            }

                            // Copied again because processEnrolledGroup may have cleared
                            // leftNeeded when the eye finished, which tells the detector to stop
                            // selecting left images.
                            this.detector.leftNeeded = this.leftNeeded[0];
                        }

                        // The right-eye branch mirrors the left one, using eye code 2 and the
                        // right-side buffers, counters and ring.
                        if (this.rightNeeded[0] == 1 && (iris.imType == 2 || iris.imType == 0)) {
                            this.rightResult[0] = irIrisRecognition.IKIREnrollment(EyeImageHolder.rightEnrollImages, iris);
                            Log.d("iris_info_d", "SaveRegisterInfoAsync IKIREnrollment: resultR = " + this.rightResult[0]);
                            this.imageInfo.rightEnrollResult = this.rightResult[0];
                            this.detector.flagDetectError(this.rightResult[0]);
                            irIrisRecognition.IKIRGDresultInfoUpdate8Loc(iris, this.rightResult[0], this.glassInfo);
                            if (Config.IfDetectFakeEye || Config.IfDetectContactLenses) {
                                this.detector.flagRangeError(this.rightResult[0]);
                            }

                            if (this.rightResult[0] > 0) {
                                this.enrollState.rightIrisProgress = this.rightCountBase[0] + this.rightResult[0];
                                Config.totalEnrImNumR = this.enrollState.rightIrisProgress;
                            }

                            if (this.detector.blinkThreshold > 0 && this.enrollFlags.blinkState == 0 && this.enrollState.leftIrisProgress >= 3 && this.enrollState.rightIrisProgress >= 3) {
                                this.enrollFlags.blinkState = 1;
                                this.enrollFlags.strongFakeCount = 0;
                            }

                            if ((Config.ifSTQC || Config.SAVE_IMAGEDATA) && this.rightResult[0] == 3) {
                                this.cropIrisImage(EyeImageHolder.rightEnrollImages.IrisImageInfoArray[0], false);
                            }

                            if (this.rightResult[0] >= 3) {
                                int temp = this.processEnrolledGroup(2, this.rightCountBase, this.rightResult, this.rightNeeded, this.rightTemplates, this.rightBuffer, EyeImageHolder.rightEnrollImages, this.enrollState, this.rightGroups);
                                this.imageInfo.rightGroupCount = this.rightGroups.count;
                                this.imageInfo.rightGroupEnrMode = temp;
                            }

                            this.detector.rightNeeded = this.rightNeeded[0];
                        }
                    }

                    // One progress report per batch, sent after all its images have been handled.
                    if (this.enrollMode == 0) {
                        this.reportProgress(this.enrollState.leftIrisProgress, this.enrollState.rightIrisProgress, this.settings.getIrisNeedCount());
                    }

                    // successEyes gains 1 when the left eye finishes and 2 when the right eye
                    // finishes, so 1 means left, 2 right and 3 both. The task completes when this
                    // matches eyeType. eyeType 0 instead accepts any value of 0 or more.
                    if (this.startState == 2 && (this.enrollState.successEyes == this.eyeType && this.enrollState.successEyes != -1 || this.eyeType == 0 && this.enrollState.successEyes >= 0)) {
                        this.detector.leftNeeded = this.leftNeeded[0] = 0;
                        this.detector.rightNeeded = this.rightNeeded[0] = 0;
                        this.enrollState.irisEnrStage = 2;
                    }

                    // When the iris stage has moved to 2 and equals startState, the shared UID is
                    // stamped before returning 0, so onPostExecute sees finished templates.
                    if (this.enrollState.irisEnrStage == this.startState && (this.enrollState.irisEnrStage == 2 || this.enrollState.faceEnrStage == 2)) {
                        if (this.enrollState.irisEnrStage == 2) {
                            this.assignRandomUid(this.leftBuffer, this.rightBuffer);
                        }

                        return 0;
                    }
                }
            } catch (InterruptedException e) {
                // Restores the thread's interrupt status; the loop then goes on until a stop,
                // cancel, timeout or completion ends it.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        // Reached when the loop ends because of a stop, a cancel or a stage change. onPostExecute
        // then judges each eye by its progress alone.
        return 0;
    }

    /**
     * Cuts a window of 3.2 by 2.4 iris radii around the iris centre from a 640-pixel-wide image,
     * passes it through ImageUtil.nativeImageMirror, and stores it as slot 0's ISO data. For
     * example, radius 100 gives 320 by 240. With the iris at row 300 and column 400 the start is
     * row 180 and column 240, which is inside the limits 241 and 320, so it is kept. Starts at or
     * below 0 become 1. If neither image-kind flag applies, the crop stays all zeros.
     */
    private void cropIrisImage(IrisImageInfo iris, boolean isLeft) {
        if (isLeft) {
            this.leftIrisRadius = (int) iris.irisRadius;
            this.leftCropCols = (int) (this.leftIrisRadius * 3.2);
            this.leftCropCols = this.leftCropCols / 4 * 4;
            this.leftCropRows = (int) (this.leftIrisRadius * 2.4);
            this.leftCropRows = this.leftCropRows / 4 * 4;
            int imgSize = this.leftCropCols * this.leftCropRows;
            int sR = (int) (iris.irisRow - this.leftIrisRadius * 1.2);
            int sC = (int) (iris.irisCol - this.leftIrisRadius * 1.6);
            // The crop ends at the 640x480 image's bottom and right edges at the latest.
            sR = Math.min(sR, 481 - this.leftCropRows);
            sC = Math.min(sC, 640 - this.leftCropCols);
            if (sR <= 0) {
                sR = 1;
            }

            if (sC <= 0) {
                sC = 1;
            }

            byte[] cropImg = new byte[imgSize];
            byte[] temp = new byte[imgSize];
            byte[] outImg = new byte[imgSize];
            // The full locImage is kept so that onPostExecute can include it in the left result
            // when image data is saved.
            this.leftLocalImage = new byte[iris.locImage.length];
            System.arraycopy(iris.locImage, 0, this.leftLocalImage, 0, iris.locImage.length);

            for (int i = sR; i < this.leftCropRows + sR; i++) {
                if (Config.IfKind2AndCrop) {
                    // The source is read as 640 pixels per row, with sR treated as 1-based.
                    System.arraycopy(iris.locImage, (i - 1) * 640 + sC, cropImg, (i - sR) * this.leftCropCols, this.leftCropCols);
                } else if (!Config.IfKind2 && Config.IfKind7) {
                    System.arraycopy(iris.imageData, (i - 1) * 640 + sC, cropImg, (i - sR) * this.leftCropCols, this.leftCropCols);
                }
            }

            // The image is mirrored twice, first with false and then with true; on an SP50 device
            // only the first pass is applied.
            ImageUtil.nativeImageMirror(cropImg, temp, this.leftCropRows, this.leftCropCols, false);
            if (EnumDeviceType.isSpecificDevice(EnumDeviceType.SP50)) {
                System.arraycopy(temp, 0, outImg, 0, imgSize);
            } else {
                ImageUtil.nativeImageMirror(temp, outImg, this.leftCropRows, this.leftCropCols, true);
            }

            this.leftBuffer.images[0].isoWidth = this.leftCropCols;
            this.leftBuffer.images[0].isoHeight = this.leftCropRows;
            // With IfKind2AndCrop the existing isoIrisData array is overwritten in place, while
            // IfKind7 allocates a new array of exactly the crop size.
            if (Config.IfKind2AndCrop) {
                this.leftBuffer.images[0].isoIrisDataActualLen = outImg.length;
                System.arraycopy(outImg, 0, this.leftBuffer.images[0].isoIrisData, 0, outImg.length);
            } else if (Config.IfKind7) {
                this.leftBuffer.images[0].isoIrisDataActualLen = outImg.length;
                this.leftBuffer.images[0].isoIrisData = new byte[outImg.length];
                System.arraycopy(outImg, 0, this.leftBuffer.images[0].isoIrisData, 0, outImg.length);
            }
        } else {
            // The right-eye path mirrors the left one and writes into the right-side crop fields
            // and the right buffer.
            this.rightIrisRadius = (int) iris.irisRadius;
            this.rightCropCols = (int) (this.rightIrisRadius * 3.2);
            this.rightCropCols = this.rightCropCols / 4 * 4;
            this.rightCropRows = (int) (this.rightIrisRadius * 2.4);
            this.rightCropRows = this.rightCropRows / 4 * 4;
            int imgSize = this.rightCropCols * this.rightCropRows;
            int sR = (int) (iris.irisRow - this.rightIrisRadius * 1.2);
            int sC = (int) (iris.irisCol - this.rightIrisRadius * 1.6);
            // The crop ends at the 640x480 image's bottom and right edges at the latest.
            sR = Math.min(sR, 481 - this.rightCropRows);
            sC = Math.min(sC, 640 - this.rightCropCols);
            if (sR <= 0) {
                sR = 1;
            }

            if (sC <= 0) {
                sC = 1;
            }

            byte[] cropImg = new byte[imgSize];
            Log.d("iris_info_d", "IrisR: " + iris.irisRow + " IrisC: " + iris.irisCol + " Radius: " + iris.irisRadius);
            byte[] temp = new byte[imgSize];
            byte[] outImg = new byte[imgSize];
            this.rightLocalImage = new byte[iris.locImage.length];
            System.arraycopy(iris.locImage, 0, this.rightLocalImage, 0, iris.locImage.length);

            for (int i = sR; i < this.rightCropRows + sR; i++) {
                if (Config.IfKind2AndCrop) {
                    System.arraycopy(iris.locImage, (i - 1) * 640 + sC, cropImg, (i - sR) * this.rightCropCols, this.rightCropCols);
                } else if (!Config.IfKind2 && Config.IfKind7) {
                    System.arraycopy(iris.imageData, (i - 1) * 640 + sC, cropImg, (i - sR) * this.rightCropCols, this.rightCropCols);
                }
            }

            ImageUtil.nativeImageMirror(cropImg, temp, this.rightCropRows, this.rightCropCols, false);
            if (EnumDeviceType.isSpecificDevice(EnumDeviceType.SP50)) {
                System.arraycopy(temp, 0, outImg, 0, imgSize);
            } else {
                ImageUtil.nativeImageMirror(temp, outImg, this.rightCropRows, this.rightCropCols, true);
            }

            this.rightBuffer.images[0].isoWidth = this.rightCropCols;
            this.rightBuffer.images[0].isoHeight = this.rightCropRows;
            if (Config.IfKind2AndCrop) {
                this.rightBuffer.images[0].isoIrisDataActualLen = outImg.length;
                System.arraycopy(outImg, 0, this.rightBuffer.images[0].isoIrisData, 0, outImg.length);
            } else if (Config.IfKind7) {
                this.rightBuffer.images[0].isoIrisDataActualLen = outImg.length;
                this.rightBuffer.images[0].isoIrisData = new byte[outImg.length];
                System.arraycopy(outImg, 0, this.rightBuffer.images[0].isoIrisData, 0, outImg.length);
            }
        }

    }

    /**
     * One 20-byte UID is generated and written into the enrollment templates of both eyes, so both
     * eyes' templates carry the same UID. An eye is stamped only when its buffer holds at least
     * the need count and successEyes shows that eye finished. The result is always 0.
     */
    private int assignRandomUid(SelectInfo leftBuffer, SelectInfo rightBuffer) {
        byte[] randomUid = new byte[20];
        irIrisRecognition.IKIRGenerateRandomUID4EnrCodes(randomUid, 20);
        // The left templates are stamped unless successEyes is -1 or 2, that is, unless the
        // left eye is not finished.
        if (leftBuffer != null && leftBuffer.count >= this.settings.getIrisNeedCount() && this.enrollState.successEyes != -1 && this.enrollState.successEyes != 2) {
            for (int i = 0; i < leftBuffer.count; i++) {
                irIrisRecognition.IKIRSetRandomUID2EnrCodes(leftBuffer.images[i].irisEnrTemplate, 1, randomUid, 20);
            }
        }

        // The right templates are stamped only when successEyes is 2 or 3, meaning the right
        // eye has finished.
        if (rightBuffer != null && rightBuffer.count >= this.settings.getIrisNeedCount() && (this.enrollState.successEyes == 2 || this.enrollState.successEyes == 3)) {
            for (int i = 0; i < rightBuffer.count; i++) {
                irIrisRecognition.IKIRSetRandomUID2EnrCodes(rightBuffer.images[i].irisEnrTemplate, 1, randomUid, 20);
            }

        }
        return 0;
    }

    /**
     * Handles a full triple for one eye. It checks the triple against the already accepted
     * templates and appends it to the buffer if any image matches. It also writes it into the
     * thirty-slot ring. If the accepted count is still short while the ring holds more images than
     * needed, it rebuilds the buffer from the group that matched the most other groups. It returns
     * 1 only when that rebuild reached the need count, 0 otherwise, or IKALG_EnrBadIndex when the
     * ring counters disagree.
     */
    private int processEnrolledGroup(int eye, int[] countBase, int[] result, int[] needed, byte[] enrBuffer, SelectInfo targetBuffer, JIrisImageInfoArray enrollImages, ThresholdConfig enrollState, GroupEnrollInfo groupInfo) {
        IrisMatchIndex matchingPosition = new IrisMatchIndex();
        // 1536 bytes hold one group's three 512-byte templates for the group-against-group match.
        byte[] tmpTemplate = new byte[1536];

        // 0 means the triple is accepted into the buffer; 1 means none of its images matched. With
        // ifIdenInEnroll off the match result stays 0, so the triple is always accepted.
        int dupFlag = 0;
        // The duplicate test runs only once a triple has already been accepted. A single image
        // that matches the accepted templates (result 0) is enough to accept the new triple.
        if (countBase[0] >= 3) {
            dupFlag = 1;
            for (int i = 0; i < 3; i++) {
                int matchResult = 0;
                if (Config.ifIdenInEnroll) {
                    matchResult = irIrisRecognition.IKIRIdentification(enrBuffer, countBase[0], enrollImages.IrisImageInfoArray[i], matchingPosition);
                }

                if (matchResult == 0) {
                    dupFlag = 0;
                    break;
                }
            }

            if (dupFlag != 0) {
                // The first mismatch names this eye for a reset on the next pass. A second
                // mismatch before that reset, for example from the other eye in the same batch,
                // widens it to 0 so that both eyes are cleared.
                if (this.detector.retryFrames == 1) {
                    this.detector.prevIrisTarget = 0;
                } else {
                    this.detector.prevIrisTarget = eye;
                    this.detector.retryFrames = 1;
                }
            }
        }

        // Every triple goes into the ring, but only accepted ones are copied into the buffer and
        // template array. Buffer index and template offset both come from the count base: a base
        // of 3 puts image 1 at slot 4 and byte offset 4 << 9 = 2048.
        for (int i = 0; i < 3; i++) {
            irIrisRecognition.IKIRMarkPreProcResults(enrollImages.IrisImageInfoArray[i]);
            if (dupFlag == 0) {
                copyImageInfo(enrollImages.IrisImageInfoArray[i], targetBuffer.images[countBase[0] + i]);
                System.arraycopy(enrollImages.IrisImageInfoArray[i].irisEnrTemplate, 0, enrBuffer, countBase[0] + i << 9, 512);
            }

            // The ring wraps after slot 29, so it always holds the last thirty images and
            // templates, that is ten groups.
            irIrisRecognition.IKIRCopyIrisInfo(groupInfo.eyeImages[groupInfo.currentIndex], enrollImages.IrisImageInfoArray[i]);
            System.arraycopy(enrollImages.IrisImageInfoArray[i].irisEnrTemplate, 0, groupInfo.groupEnrTp, groupInfo.currentIndex << 9, 512);
            ++groupInfo.currentIndex;
            if (groupInfo.currentIndex >= 30) {
                groupInfo.currentIndex = 0;
            }
        }

        groupInfo.count += 3;
        // After n triples currentIndex is 3n mod 30, so it must equal count mod 30. For example
        // count 33 gives 3. A mismatch returns before the count base is increased.
        if (groupInfo.count % 30 != groupInfo.currentIndex) {
            return IKALGConstant.IKALG_EnrBadIndex;
        }

        if (dupFlag == 0) {
            countBase[0] += 3;
        }

        int condition = this.settings.getIrisNeedCount();
        // Example: need count 6, count base 3 after a rejected triple, and ring count 9 give 3
        // groups to compare. The vote only runs while the base is below the need count and the
        // ring holds more images than that.
        int totalSamples = Math.min(groupInfo.count, 30);
        int groupCount = totalSamples / 3;
        int medoidIdx = -1;
        boolean success = false;
        if (countBase[0] < condition && groupInfo.count > condition) {
            clearBytes(groupInfo.groupMtSum);
            clearBytes(groupInfo.groupMtInfo);

            // 组间两两比对，选出被匹配次数最多的组，并以它重新填充注册缓冲区
            byte maxVote = 0;
            // Each pair of groups is compared once. Group j's three templates are matched against
            // each image of group i, and the first match counts one vote for both groups and marks
            // them linked in the 10 by 10 table.
            for (int i = 0; i < groupCount - 1; i++) {
                int matchResult;
                for (int j = i + 1; j < groupCount; j++) {
                    for (int k = 0; k < 3; k++) {
                        System.arraycopy(groupInfo.groupEnrTp, j * 3 << 9, tmpTemplate, 0, 1536);
                        matchResult = 0;
                        if (Config.ifIdenInEnroll) {
                            matchResult = irIrisRecognition.IKIRIdentification(tmpTemplate, 3, groupInfo.eyeImages[i * 3 + k], matchingPosition);
                        }

                        if (matchResult == 0) {
                            ++groupInfo.groupMtSum[i];
                            groupInfo.groupMtInfo[i * 10 + j] = 1;
                            ++groupInfo.groupMtSum[j];
                            groupInfo.groupMtInfo[j * 10 + i] = 1;
                            // Using >= means a later group with an equal vote takes the medoid
                            // spot.
                            if (groupInfo.groupMtSum[i] >= maxVote) {
                                maxVote = groupInfo.groupMtSum[i];
                                medoidIdx = i;
                            }

                            if (groupInfo.groupMtSum[j] >= maxVote) {
                                maxVote = groupInfo.groupMtSum[j];
                                medoidIdx = j;
                            }
                            break;
                        }
                    }
                }
            }

            // At least two votes means the medoid matched two or more other groups. The buffer is
            // then rebuilt from the medoid's triple followed by every triple linked to it,
            // stopping once the need count is reached; the template byte array is not rewritten.
            if (maxVote >= 2) {
                targetBuffer.count = 0;
                countBase[0] = 0;

                for (int k = 0; k < 3; ++k) {
                    copyImageInfo(groupInfo.eyeImages[medoidIdx * 3 + k], targetBuffer.images[countBase[0] + k]);
                }
                countBase[0] += 3;

                for (int j = 0; j < 10; ++j) {
                    if (groupInfo.groupMtInfo[medoidIdx * 10 + j] == 1) {
                        for (int k = 0; k < 3; ++k) {
                            copyImageInfo(groupInfo.eyeImages[j * 3 + k], targetBuffer.images[countBase[0] + k]);
                        }
                        countBase[0] += 3;
                    }

                    if (countBase[0] >= condition) {
                        success = true;
                        break;
                    }
                }
            }
        }

        // The required count is reached, so the eye is marked finished: its displayed count is
        // pinned to the need count, its successEyes bit is added, and further images for it
        // stop.
        if (countBase[0] >= condition) {
            if (eye == 1) {
                enrollState.leftIrisProgress = this.settings.getIrisNeedCount();
                // successEyes becomes 1 if it was 0 or below, and otherwise grows by 1. For
                // example, the right eye finishing first gives 2, and the left eye then makes it
                // 3.
                enrollState.successEyes = enrollState.successEyes <= 0 ? 1 : enrollState.successEyes + 1;
            } else {
                enrollState.rightIrisProgress = this.settings.getIrisNeedCount();
                enrollState.successEyes = enrollState.successEyes <= 0 ? 2 : enrollState.successEyes + 2;
            }

            needed[0] = 0;
            // total takes the first kept image's type and count is pinned to the need count, even
            // when a rebuild left more images than that.
            targetBuffer.total = targetBuffer.images[0].imType;
            targetBuffer.count = condition;
        } else {
            // An unfinished eye restarts its triple: the EyeImageHolder count and the caller's
            // result are zeroed, so the next enrollment call begins a new group of three.
            enrollImages.count = 0;
            result[0] = 0;
        }

        return success ? 1 : 0;
    }

    /**
     * Writes zeros over every byte of the given array in place.
     */
    private static void clearBytes(byte[] data) {
        // 需要修改原始buffer，不能给方法内新分配数组后只改局部引用。
        byte[] clearData = new byte[data.length];
        System.arraycopy(new SoftReference<>(clearData).get(), 0, data, 0, data.length);
    }

    /**
     * Copies the scalar fields and the four data arrays, each limited to the length of the
     * destination's array, so the source arrays must be at least that long. ISO crop fields are
     * not copied.
     */
    private static void copyImageInfo(IrisImageInfo src, IrisImageInfo dest) {
        dest.focusScore = src.focusScore;
        dest.ifSpoofDetect = src.ifSpoofDetect;
        dest.imageH = src.imageH;
        dest.imageW = src.imageW;
        dest.imType = src.imType;
        dest.interlaceValue = src.interlaceValue;
        dest.irisCol = src.irisCol;
        dest.irisPos = src.irisPos;
        dest.irisRadius = src.irisRadius;
        dest.irisRow = src.irisRow;
        dest.irisVisiblePercent = src.irisVisiblePercent;
        dest.locMethod = src.locMethod;
        dest.numValidBits = src.numValidBits;
        dest.overallVisiblePercent = src.overallVisiblePercent;
        dest.percentVisible = src.percentVisible;
        dest.processStatus = src.processStatus;
        dest.pupilCol = src.pupilCol;
        dest.pupilPos = src.pupilPos;
        dest.pupilRadius = src.pupilRadius;
        dest.pupilRow = src.pupilRow;
        dest.pupilVisiblePercent = src.pupilVisiblePercent;
        dest.QualityLevel = src.QualityLevel;
        dest.QualityScore = src.QualityScore;
        dest.Saturation = src.Saturation;
        dest.SNR = src.SNR;
        dest.spoofValue = src.spoofValue;
        System.arraycopy(src.imageData, 0, dest.imageData, 0, dest.imageData.length);
        System.arraycopy(src.locImage, 0, dest.locImage, 0, dest.locImage.length);
        System.arraycopy(src.irisEnrTemplate, 0, dest.irisEnrTemplate, 0, dest.irisEnrTemplate.length);
        System.arraycopy(src.irisRecTemplate, 0, dest.irisRecTemplate, 0, dest.irisRecTemplate.length);
    }

    /**
     * Ends the loop in doInBackground after its current pass; the task then returns 0 and
     * onPostExecute runs as normal.
     */
    public void requestStop() {
        this.stopped = true;
    }

    /**
     * Runs from both onCancelled and onPostExecute, so the exit listener is called once on either
     * path with true. After this the buffers and template arrays are null and the task cannot be
     * used again.
     */
    private void releaseAll() {
        this.stopped = true;
        releaseBuffer(this.leftBuffer);
        releaseBuffer(this.rightBuffer);
        releaseGroup(this.leftGroups);
        releaseGroup(this.rightGroups);
        this.leftBuffer = null;
        this.rightBuffer = null;
        this.leftGroups = null;
        this.rightGroups = null;
        this.leftTemplates = null;
        this.rightTemplates = null;
        System.gc();
        if (this.exitListener != null) {
            this.exitListener.onExit(true);
        }

    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so cancelled runs give no
     * enrollment result and only release resources and notify the exit listener.
     */
    @Override
    protected void onCancelled() {
        this.releaseAll();
        super.onCancelled();
    }

    /**
     * Runs on the main thread with the doInBackground result. On 0, each eye whose progress is
     * nonzero and at least the need count has its buffer copied into an EnrFeatrueStruct. Any
     * other code is passed to the listener with null results. Resources are released whether or
     * not a listener is set.
     */
    @Override
    protected void onPostExecute(Integer successFlag) {

        EnrFeatrueStruct leftEnr = new EnrFeatrueStruct();
        EnrFeatrueStruct rightEnr = new EnrFeatrueStruct();
        if (this.enrollCompleteListener != null) {
            if (successFlag == 0) {
                boolean leftSuccess = false;
                boolean rightSuccess = false;
                if (this.enrollState.leftIrisProgress != 0 && this.settings.getIrisNeedCount() <= this.enrollState.leftIrisProgress) {
                    leftSuccess = true;
                    this.leftNeeded[0] = 0;
                }


                int rightCount;
                if (leftSuccess) {
                    for (int i = 0; i < this.leftBuffer.count; i++) {
                        leftEnr.irisInfo[i] = new IrisInfo();
                        leftEnr.irisInfo[i].ImgType = this.leftBuffer.images[i].imType;
                        leftEnr.irisInfo[i].IrisRadius = (int) this.leftBuffer.images[i].irisRadius;
                        leftEnr.irisInfo[i].FocusScore = this.leftBuffer.images[i].focusScore;
                        leftEnr.irisInfo[i].PercentVisible = this.leftBuffer.images[i].percentVisible;
                        leftEnr.irisInfo[i].QualityScore = this.leftBuffer.images[i].QualityScore;
                        leftEnr.irisInfo[i].isoIrisDataActualLen = this.leftBuffer.images[i].isoIrisDataActualLen;
                        System.arraycopy(this.leftBuffer.images[i].irisEnrTemplate, 0, leftEnr.irisInfo[i].irisEnrTemplate, 0, this.leftBuffer.images[i].irisEnrTemplate.length);
                        System.arraycopy(this.leftBuffer.images[i].irisRecTemplate, 0, leftEnr.irisInfo[i].irisRecTemplate, 0, this.leftBuffer.images[i].irisRecTemplate.length);
                        if (Config.SAVE_IMAGEDATA) {
                            System.arraycopy(this.leftBuffer.images[i].imageData, 0, leftEnr.irisInfo[i].imgData, 0, this.leftBuffer.images[i].imageData.length);
                            // The saved locImage is set to null after its first copy, so only the
                            // first result entry of the eye receives it.
                            if (this.leftLocalImage != null && this.leftLocalImage.length > 0) {
                                System.arraycopy(this.leftLocalImage, 0, leftEnr.irisInfo[i].localImg, 0, this.leftLocalImage.length);
                                this.leftLocalImage = null;
                            }
                        }

                        // Only the first entry gets ISO crop data, sized exactly to the stored
                        // length and only when that length is positive.
                        if (Config.ifSTQC && i == 0 && this.leftBuffer.images[i].isoIrisDataActualLen > 0) {
                            leftEnr.irisInfo[0].isoIrisData = new byte[this.leftBuffer.images[0].isoIrisDataActualLen];
                            System.arraycopy(this.leftBuffer.images[0].isoIrisData, 0, leftEnr.irisInfo[0].isoIrisData, 0, this.leftBuffer.images[0].isoIrisDataActualLen);
                        }
                    }

                    // enrCount is capped at 9. For example, progress 12 reports 9, even though all
                    // buffer entries were filled above.
                    leftEnr.enrCount = this.enrollState.leftIrisProgress > 9 ? 9 : this.enrollState.leftIrisProgress;
                }

                rightCount = this.enrollState.rightIrisProgress;
                if ( rightCount != 0 && this.settings.getIrisNeedCount() <= rightCount) {
                    rightSuccess = true;
                    this.rightNeeded[0] = 0;
                }

                if (rightSuccess) {
                    for (int i = 0; i < this.rightBuffer.count; i++) {
                        rightEnr.irisInfo[i] = new IrisInfo();
                        rightEnr.irisInfo[i].ImgType = this.rightBuffer.images[i].imType;
                        rightEnr.irisInfo[i].IrisRadius = (int) this.rightBuffer.images[i].irisRadius;
                        rightEnr.irisInfo[i].FocusScore = this.rightBuffer.images[i].focusScore;
                        rightEnr.irisInfo[i].PercentVisible = this.rightBuffer.images[i].percentVisible;
                        rightEnr.irisInfo[i].QualityScore = this.rightBuffer.images[i].QualityScore;
                        rightEnr.irisInfo[i].isoIrisDataActualLen = this.rightBuffer.images[i].isoIrisDataActualLen;
                        System.arraycopy(this.rightBuffer.images[i].irisEnrTemplate, 0, rightEnr.irisInfo[i].irisEnrTemplate, 0, this.rightBuffer.images[i].irisEnrTemplate.length);
                        System.arraycopy(this.rightBuffer.images[i].irisRecTemplate, 0, rightEnr.irisInfo[i].irisRecTemplate, 0, this.rightBuffer.images[i].irisRecTemplate.length);
                        if (Config.SAVE_IMAGEDATA) {
                            System.arraycopy(this.rightBuffer.images[i].imageData, 0, rightEnr.irisInfo[i].imgData, 0, this.rightBuffer.images[i].imageData.length);
                            if (this.rightLocalImage != null && this.rightLocalImage.length > 0) {
                                System.arraycopy(this.rightLocalImage, 0, rightEnr.irisInfo[i].localImg, 0, this.rightLocalImage.length);
                                this.rightLocalImage = null;
                            }
                        }

                        if (Config.ifSTQC && i == 0 && this.rightBuffer.images[0].isoIrisDataActualLen > 0) {
                            rightEnr.irisInfo[0].isoIrisData = new byte[this.rightBuffer.images[0].isoIrisDataActualLen];
                            System.arraycopy(this.rightBuffer.images[0].isoIrisData, 0, rightEnr.irisInfo[0].isoIrisData, 0, this.rightBuffer.images[0].isoIrisDataActualLen);
                        }
                    }

                    // The same cap of 9 applies to the right eye's reported count.
                    rightEnr.enrCount = this.enrollState.rightIrisProgress <= 9 ? this.enrollState.rightIrisProgress : 9;
                }

                // The left and right structures are always passed; an eye that did not succeed
                // leaves its structure with no entries filled.
                this.enrollCompleteListener.onEnrollComplete(0, leftEnr, rightEnr, null);
            } else {
                this.enrollCompleteListener.onEnrollComplete(successFlag, null, null, null);
            }
        }

        this.releaseAll();
    }

    /**
     * Sends the counts only when a progress listener is set; otherwise it does nothing.
     */
    private void reportProgress(int leftCount, int rightCount, int needCount) {
        if (this.progressListener != null) {
            this.progressListener.onEnrollProgress(leftCount, rightCount, needCount);
        }
    }
}
