/*
 * Runs a loop on an AsyncTask background thread and passes frames from a single-slot input queue
 * through the iris library. The left and right eye chunks go through ROI extraction, image
 * selection, quality, distance and fake-eye checks. Any selected images are put as one ImageBatch
 * into a single-slot output queue, which callers read through ImageSource. Frames are taken only
 * while the detector reports a capture distance inside its range. Intermediate results are also
 * written to the shared IKALGImageInfo, SecurityState and GlassDetectionInfo singletons. The loop
 * ends on cancel or requestStop, after which release clears the output queue and notifies
 * exitListener.
 */
package com.belvaria.ia.capture;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belvaria.iris.capture.AlgoListeners;
import com.belvaria.ia.state.SecurityState;
import com.belvaria.irisalgo.bean.IKALGImageInfo;
import com.belvaria.irisalgo.util.Config;
import com.belvaria.irisalgo.util.IKALGConstant;

import drarovex.algo.algorithm.GlassDetectionInfo;
import drarovex.algo.algorithm.IrisImageInfo;
import drarovex.algo.algorithm.irIrisRecognition;

public class SelectImageTask extends AsyncTask<String, Integer, Boolean> implements ImageSource {
    /**
     * Volatile so that a requestStop from another thread is seen by the loop on its next pass.
     */
    private volatile boolean stopped = false;
    
    private SingleSlotQueue<ImageFrame> inputQueue;
    private SingleSlotQueue<ImageBatch> outputQueue;
    private SecurityState securityState;
    private IKALGImageInfo algoImageInfo ;
    private GlassDetectionInfo glassInfo;
    
    // select image thread - select algo params
    private int deviceType;  
    private int enrollMode;
    /**
     * The default of 1 is replaced in the constructor by the detector's minimum-selection
     * parameter. Below, a ret at or above this value counts as a successful selection.
     */
    private int selectThreshold = 1;

    private boolean inDistance = false;

    private DnSmpDetect detector;

    private boolean forceCapture;
    /**
     * Static, so it is shared by all instances. Each doInBackground resets it to false and sets it
     * once 5000 ms of force capture have passed.
     */
    public static boolean captureOverTime;

    public AlgoListeners.OnExitListener exitListener = null;
    
    /**
     * Work mode, device type and threshold are read once from the DnSmpDetect singleton, so later
     * parameter changes do not reach a running task.
     */
    public SelectImageTask (Context context, SingleSlotQueue<ImageFrame> inputQueue, int camera, int orien, boolean forceCapture) {
        this.inputQueue = inputQueue;
        // clear any previous messages
        inputQueue.clear();
        
        this.securityState = SecurityState.getInstance();
        this.algoImageInfo = IKALGImageInfo.getInstance();
        this.glassInfo = GlassDetectionInfo.getInstance();
        this.forceCapture = forceCapture;
        // create queue to manage images selected
        outputQueue = new SingleSlotQueue<ImageBatch>();
        
        detector = DnSmpDetect.getInstance();
        
        enrollMode = detector.getParameter(IKALGConstant.IKALG_Set_IrisWorkMode);    
        deviceType = detector.getParameter(IKALGConstant.IKALG_Set_DeviceType);    
        selectThreshold = detector.getParameter(IKALGConstant.IKALG_Set_MinSelection);

        this.inDistance = false;
    }
    
    public void requestStop() {
        stopped = true;
    }
    
    @Override
    protected Boolean doInBackground(String... strings) {
        // calculate size of buffer needed
        int imageSize = IKALGConstant.IKALG_Iris_ImSize;
        // These are the leftInfo and rightInfo fields, reused for every frame and reinitialised by
        // IKIRInitIrisInfo before each use.
        IrisImageInfo irImage1 = leftInfo;
        IrisImageInfo irImage2 = rightInfo;

        // Room for two eye images side by side: the left image at offset 0 and the right one after
        // it.
        byte[] roiImage = new byte[imageSize * 2];

        IrisImageInfo selectIrImage1;
        IrisImageInfo selectIrImage2;
        
        ImageFrame imageFrame = null;
        int frameIndex;
        int captureSide = -1;

        irImage1.imType = -1;
        irImage2.imType = -1;

        ImageBatch imageBatch = null;
        
        captureOverTime = false;
        // The 5000 ms force-capture window is measured from the start of the task, not from the
        // first in-range frame.
        long forceCaptureStartTime = System.currentTimeMillis();

        int ret;
        
        // wait for notified message from capture thread
        while (!isCancelled() && !stopped) {
            try {
                if (forceCapture) {
                    long elapsed = System.currentTimeMillis() - forceCaptureStartTime;
                    if (elapsed > 5000) {
                        captureOverTime = true;
                    }
                }
                
                // Recomputed on every pass from the detector's latest distance, and enrollMode -1
                // always makes it false. When out of range no frame is taken, so the input slot
                // keeps only the newest frame the producer put.
                if (detector.eyeDetectInfo.captureDistance >= detector.minIrisDist
                        && detector.eyeDetectInfo.captureDistance <= detector.maxIrisDist && enrollMode != -1) {
                    inDistance = true;
                } else {
                    inDistance = false;
                }

                if (!inDistance) {
                    detector.updateEyeStatus();
                    continue;
                }

                selectIrImage1 = new IrisImageInfo();
                selectIrImage2 = new IrisImageInfo();
                selectIrImage1.imType = -1;// invalid
                selectIrImage2.imType = -1;
                roiImage = new byte[imageSize * 2];// Clear image space

                // NO ROI return, then wait next frame.
                imageFrame = inputQueue.take();
                if (imageFrame == null) {
                    continue;
                }
                frameIndex = imageFrame.frameIndex;
                // A fresh batch for each frame, so images from different frames are never mixed.
                imageBatch = new ImageBatch(imageFrame.timestamp);
                
                captureSide = -1;
                // Copy the left/right eye chunks into the ROI buffer
                for (ImageFrame.ImageChunk chunk : imageFrame.chunks) {

                    // A chunk of any other length is logged and skipped, and it does not change
                    // captureSide.
                    if (chunk.data.length != 128640 && chunk.data.length != imageSize) {
                        Log.e("iris_info_v", "selectimage: invalid image size!");
                    } else {
                        if (inDistance && chunk.sideMask == 1) {// Left Eye notification
                            System.arraycopy(chunk.data, 0, roiImage, 0, chunk.data.length); 
                            if (captureSide == -1) {
                                captureSide = 1;
                            } else {
                                captureSide += 1;// left and RIGHT images both valid.    
                            }
                        }
                        if (inDistance && chunk.sideMask == 2) {// Right Eye notification
                            // The right image is written at an offset equal to its own length, so
                            // with imageSize-length chunks it fills exactly the second half of
                            // roiImage.
                            System.arraycopy(chunk.data, 0, roiImage, chunk.data.length, chunk.data.length); 
                            if (captureSide == -1) {
                                captureSide = 2;
                            } else {
                                // A second chunk with mask 2 would bring captureSide to 4. The
                                // check below treats that like -1 and only finalises glass info.
                                captureSide += 2;// left and RIGHT images both valid.    
                            }
                        }
                    }
                }
                
                // left(1), right(2) or both(3) eye chunks present
                if (inDistance && (captureSide != -1) && (captureSide != 4)) {
                    irIrisRecognition.IKIRInitIrisInfo(irImage1);
                    irIrisRecognition.IKIRInitIrisInfo(irImage2);
                    irIrisRecognition.IKIRInitIrisInfo(selectIrImage1);
                    irIrisRecognition.IKIRInitIrisInfo(selectIrImage2);
                    irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] = deviceType;
                    irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_DevTypePos] = deviceType;

                    irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_ImIndex] = frameIndex;
                    irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_ImIndex] = frameIndex;

                    // The height is doubled because roiImage holds the two images one after the
                    // other.
                    ret = irIrisRecognition.IKIRGetROIImageKD(roiImage, imageFrame.imageHeight << 1,
                            imageFrame.imageWidth, imageFrame.eyeDetectInfo, irImage1, irImage2);
                    algoImageInfo.getROIResult = ret;

                    Log.d("iris_info_d", "SelectImageAsyncTask after IKIRGetROIImageKD getROIResult:"
                            + ret);

                    // A negative ROI result skips the rest of this frame: no selection, no glass
                    // finalising, and no batch is put.
                    if (ret < 0) {
                        detector.updateEyeStatus();
                        continue;// Get next image
                    }
                    
                    // Mark which images get fake eye detection
                    if (Config.IfDetectFakeEye) {
                        // Mode 0 turns on fake-eye checking for a side only when
                        // Config.totalEnrImNumL (or R for the right eye) is 0, 1, 3 or 6. Mode 1
                        // turns it on for every frame, and other modes leave the slot as
                        // IKIRInitIrisInfo set it.
                        if (enrollMode == 0) {
                            if (Config.totalEnrImNumL == 0 || Config.totalEnrImNumL == 1 || Config.totalEnrImNumL == 3 || Config.totalEnrImNumL == 6)
                                irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_FakeSetting]=1;
                            if (Config.totalEnrImNumR == 0 || Config.totalEnrImNumR == 1 || Config.totalEnrImNumR == 3 || Config.totalEnrImNumR == 6)
                                irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_FakeSetting]=1;
                        } else if (enrollMode == 1) {
                            irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_FakeSetting]=1;
                            irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_FakeSetting]=1;
                        }
                    } else {// NO Eye Fake detection
                        irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_FakeSetting]=0;
                        irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_FakeSetting]=0;
                    }

                    // Slot 99 gets 517 once the force-capture window has passed, 518 before that,
                    // and 0 without force capture.
                    if (forceCapture) {
                        if (captureOverTime) {
                            irImage1.irisInfoUnkonwn[99] = 517;
                            irImage2.irisInfoUnkonwn[99] = 517;
                        } else {
                            irImage1.irisInfoUnkonwn[99] = 518;
                            irImage2.irisInfoUnkonwn[99] = 518;
                        }
                        Log.d("iris_info_d", "SelectImage: forceCapture: " + forceCapture + 
                                "captureOverTime: " + captureOverTime + 
                                " irisInfoUnkonwn[99]: " + irImage1.irisInfoUnkonwn[99]);
                    } else {
                        irImage1.irisInfoUnkonwn[99] = 0;
                        irImage2.irisInfoUnkonwn[99] = 0;
                    }
                    
                    irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_UserSpecMinOcc] = DnSmpDetect.minimumEyeOpenness;
                    irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_UserSpecMinOcc] = DnSmpDetect.minimumEyeOpenness;
                    
                    // Writes the chosen images into selectIrImage1 and selectIrImage2. The
                    // returned ret is what the distance, security and glass steps below may
                    // overwrite.
                    ret = irIrisRecognition.IKIRImageSelection(selectThreshold, enrollMode, irImage1, selectIrImage1, irImage2, selectIrImage2);

                    // Focus and diameter come from the left image only, yet a focus below
                    // minimumFocus invalidates both selections, so neither is added even if ret
                    // passes.
                    DnSmpDetect.focusValue = irImage1.focusScore;
                    DnSmpDetect.irisDiameter = (int) (irImage1.irisRadius * 2);
                    if (DnSmpDetect.focusValue < DnSmpDetect.minimumFocus) {// focus too low, drop the selection
                        selectIrImage1.imType = -1;
                        selectIrImage2.imType = -1;
                    }

                    // Read right after selection for the fake-eye decision below; the range -8708
                    // to -8703 is what that decision tests.
                    int fakeEyeStatusL = irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
                    int fakeEyeStatusR = irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
                    Log.d("iris_info_d",
                            "SelectImageAsyncTask after IKIRImageSelection fakeEyeStatusL:"
                                    + fakeEyeStatusL + ", fakeEyeStatusR:" + fakeEyeStatusR
                                    + ", selectIrisResult:" + ret);

                    irIrisRecognition.IKIRGDresultInfoUpdate8IS(irImage1, irImage2, glassInfo);

                    // Get image quality error codes
                    if (Config.IfDetectFakeEye || Config.IfDetectContactLenses) {
                        // Runs only when fake-eye or contact-lens detection is on.
                        detector.flagIrisErrors(irImage1, irImage2);
                    }
                    
                    // Estimate the eye distance from both iris radii
                    int[] avgRd = new int[1];
                    int[] distValueL = new int[1];
                    int[] distValueR = new int[1];
                    // Each eye's radius yields a distance value, and updateDistStatus combines the
                    // two into avgRd[0].
                    irIrisRecognition.IKIRQEGetOrgRd(irImage1, (int) irImage1.irisRadius, distValueL);
                    irIrisRecognition.IKIRQEGetOrgRd(irImage2, (int) irImage2.irisRadius, distValueR);
                    detector.updateDistStatus(distValueL, distValueR, avgRd);
                    int leftQEResult;
                    int rightQEResult;
                    // Within [minIrisDist, maxIrisDist], each eye keeps its own QE code, or gets
                    // -8202 when its imType is -1. Below the minimum both eyes get -8234, and
                    // above the maximum both get -8235. In both out-of-range cases ret becomes -1,
                    // which fails any threshold above -1.
                    if( avgRd[0] != -1 && avgRd[0]>=detector.minIrisDist && avgRd[0]<=detector.maxIrisDist ) {
                        leftQEResult = irImage1.imType == -1 ? -8202:irImage1.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
                        rightQEResult = irImage2.imType == -1 ? -8202:irImage2.irisInfoUnkonwn[IKALGConstant.InfoSpace_CGQE_Rt];
                    } else if( avgRd[0]<detector.minIrisDist ) {
                        leftQEResult = rightQEResult = -8234;
                        ret = -1;
                    } else {
                        leftQEResult = rightQEResult = -8235;
                        ret = -1;
                    }
                    
                    // Published to the shared IKALGImageInfo for every frame that reaches this
                    // point.
                    algoImageInfo.leftQEResult = leftQEResult;
                    algoImageInfo.rightQEResult = rightQEResult;
                    algoImageInfo.selectResult = ret;                    
                    
                    detector.flagVisibility(irImage1);
                    detector.flagVisibility(irImage2);

                    
                    if (Config.IfDetectFakeEye) {
                        int nSecurityResult;
                        // If the selection failed and neither eye's status lies in -8708..-8703,
                        // the result is IKALG_Default_Error and the drop counter is left alone.
                        // Otherwise updateDropCounter runs, so those statuses advance it even when
                        // the selection failed.
                        if(ret<selectThreshold && !(fakeEyeStatusL>=-8708 && fakeEyeStatusL<=-8703) && !(fakeEyeStatusR>=-8708 && fakeEyeStatusR<=-8703) ) {
                            nSecurityResult = IKALGConstant.IKALG_Default_Error;
                        } else {
                            nSecurityResult = detector.updateDropCounter();
                        }
                        Log.d("iris_info_v", "SelectImageAsyncTask nSecurityResult = " + nSecurityResult);
                        // A passing ret is replaced by any non-zero security result, except
                        // IKALG_AfterInsecurityFrame while unknownAlarmNum is 0, which leaves ret
                        // unchanged.
                        if (ret >= selectThreshold && nSecurityResult != 0 // Secondary validation with fake eye alarm
                                && (nSecurityResult != IKALGConstant.IKALG_AfterInsecurityFrame
                                        || securityState.unknownAlarmNum > 0)) {
                            ret = nSecurityResult;
                            Log.d("iris_info_v",
                                    "SelectImageAsyncTask selectIrisResult = nSecurityResult :"
                                            + ret);
                        }
                        // With alarms pending, IKALG_AfterInsecurityFrame replaces ret even when
                        // the selection had failed.
                        if (nSecurityResult == IKALGConstant.IKALG_AfterInsecurityFrame
                                && securityState.unknownAlarmNum > 0) {
                            ret = nSecurityResult;
                        }
                    }

                    // Here, only one images in queue
                    if (ret >= selectThreshold) {
                        // With glasses enrollment enabled, the finalise result is discarded and
                        // ret forced to 0, so glasses never block the batch. Otherwise a non-zero
                        // result keeps both images out. Each side is then added only if its
                        // selected imType is not -1, so a batch may hold one image.
                        if (Config.IfEnableEnrollWithGlasses) {
                            irIrisRecognition.IKIRGDresultInfoFinalize(glassInfo);  
                            ret = 0;
                        } else {
                            ret = irIrisRecognition.IKIRGDresultInfoFinalize(glassInfo);
                        }
                        // The glass bit for the current frame follows finalRes. currentFrameIndex
                        // must stay within the ten entries of verifyFlags.
                        if (glassInfo.finalRes == 0) {
                            securityState.verifyFlags[securityState.currentFrameIndex] &= ~IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
                        } else {
                            securityState.verifyFlags[securityState.currentFrameIndex] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
                        }                    
                        
                        // left eye image selected
                        if ((ret == 0) && 
                                (selectIrImage1.imType != -1)) {
                            imageBatch.addImage(selectIrImage1);
                        }
                        
                        // right eye image selected
                        if ((ret == 0) && 
                                (selectIrImage2.imType != -1)) {
                            imageBatch.addImage(selectIrImage2);
                        }
                    }              
                } else {
                    // With no usable eye chunk, glass info is still finalised so the frame's glass
                    // bit stays current.
                    ret = irIrisRecognition.IKIRGDresultInfoFinalize(glassInfo);
                    if (glassInfo.finalRes == 0) {
                        securityState.verifyFlags[securityState.currentFrameIndex] &= ~IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
                    } else {
                        securityState.verifyFlags[securityState.currentFrameIndex] |= IKALGConstant.IRIS_FRAME_STATUS_WITH_GLASS;
                    }                    
                }
            
                // An empty batch is never put, so takeSelectedImage only receives batches with at
                // least one image. A put replaces any batch not yet taken.
                if (imageBatch.images.size() > 0) {
                    outputQueue.put(imageBatch);
                }
                
                detector.updateEyeStatus();
            } catch (Exception e) {
                // An exception from one frame is logged, and the loop continues with the next
                // pass.
                Log.d("iris_info_v", "SelectImageAsyncTask Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        return true;
    }
    
    /** Returns the selected image, waiting up to one second; null if none arrived. */
    @Override
    public ImageBatch takeSelectedImage() {
        return outputQueue.take();
    }
    
    /** Clears the selected image and returns it. */
    @Override
    public ImageBatch clearSelectedImage() {
        return outputQueue.clear();
    }
    
    /**
     * Marks the output queue as quit: a waiting take wakes up, and later takes return at once
     * instead of waiting.
     */
    public ImageBatch quitSelectedImage() {
        return outputQueue.quit();
    }
    
    /**
     * AsyncTask calls this on the UI thread from either completion path. It sets stopped so a loop
     * still running ends, drops any untaken batch, nulls the two info objects and reports true to
     * exitListener.
     */
    private void release(){
        stopped = true;
        if(outputQueue != null){
            outputQueue.clear();
        }
        leftInfo = null;
        rightInfo = null;
        System.gc();
        if(exitListener != null) {
            exitListener.onExit(true);
        }
    }
    
    @Override
    protected void onCancelled(Boolean result) {
        release();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        release();
    }
    
    /**
     * Field initialisers run before the constructor body, so doInBackground finds non-null objects
     * even though they are declared last.
     */
    private IrisImageInfo leftInfo = new IrisImageInfo();
    private IrisImageInfo rightInfo = new IrisImageInfo();
}
