/*
 * Turns each camera preview frame into a one-byte-per-pixel working image for eye detection and a
 * smaller downsampled image. A frame is copied, mirrored or tagged per device model into the
 * engine's scratchBuffer, and detectEyes runs on it under a lock. The scratch image is then shrunk
 * by downsampleFactor in each dimension. The result goes to removeBlink on USB_21B devices and to
 * the engine's preview callback on others. Buffers are allocated on the first frame and kept, and
 * two of them live on the engine.
 */
package com.belvaria.scanner.model;

import com.belvaria.irisalgo.util.EnumDeviceType;
import com.belvaria.scanner.device.BaseCamera;
import com.belvaria.scanner.listener.PreviewFrameListener;
import com.belvaria.scanner.util.TimeArray;
import com.drarovex.scanner.util.ImageUtil;

import drarovex.algo.algorithm.irIrisRecognition;

final class PreviewFrameProcessor implements PreviewFrameListener {
    private IrisEngineImpl model;
    private int frameCount;
    private byte[] downsampledBuffer;
    /**
     * This divisor applies to both width and height. With 4, a 640x480 frame becomes 160x120, one
     * sixteenth of the pixels.
     */
    private int downsampleFactor;
    private TimeArray frameTimer;

    PreviewFrameProcessor(IrisEngineImpl engineModel) {
        this.model = engineModel;
        this.downsampleFactor = 4;
        this.frameTimer = new TimeArray();
    }

    @Override
    public final void onPreviewFrame(byte[] frameData, BaseCamera camera) {
        if (camera == null) {
            return;
        }
        this.frameCount++;
        if (this.model.running) {
            // The detector's start time is stamped from the arrival of the frame seen while the
            // running flag is set.
            this.model.smpDetector.startTime = System.currentTimeMillis();
            IrisEngineImpl.stopRunning(this.model);
        }
        // Dimensions are re-read on every frame, but the buffers below are sized only once, from
        // the first frame's values.
        this.model.previewWidth = camera.getPreviewWidth();
        this.model.previewHeight = camera.getPreviewHeight();
        if (this.downsampledBuffer == null) {
            // Integer division drops remainders, so a 642x481 frame gives 160 * 120 = 19200 bytes.
            this.downsampledBuffer = new byte[((this.model.previewHeight / this.downsampleFactor) * (this.model.previewWidth / this.downsampleFactor))];
        }
        if (this.model.scratchBuffer == null) {
            // This holds one byte per pixel, so 640x480 gives 307200 bytes. frameData must be at
            // least this long for the copies below.
            this.model.scratchBuffer = new byte[(this.model.previewWidth * this.model.previewHeight)];
        }
        if (this.model.blinkFreeBuffer == null) {
            this.model.blinkFreeBuffer = new byte[(this.model.previewWidth * this.model.previewHeight)];
        }
        this.frameTimer.newTime();
        synchronized (this) {
            // scratchBuffer is first reset from blinkFreeBuffer and then overwritten by the branch
            // below.
            System.arraycopy(this.model.blinkFreeBuffer, 0, this.model.scratchBuffer, 0, this.model.scratchBuffer.length);
            // These models get a mirrored copy, the 8001 and IRIS models only on the back camera.
            // Height is passed before width.
            if ((EnumDeviceType.isSpecificDevice(EnumDeviceType.FZ_LT_8001) && EnumDeviceType.getCurrentDevice().isBackCamera()) || ((EnumDeviceType.isSpecificDevice(EnumDeviceType.FZ_LT_IRIS) && EnumDeviceType.getCurrentDevice().isBackCamera()) || EnumDeviceType.isSpecificDevice(EnumDeviceType.YLT_BM5300))) {
                ImageUtil.nativeImageMirror(frameData, this.model.scratchBuffer, this.model.previewHeight, this.model.previewWidth, true);
            } else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.HCTX_LS_5512)) {
                System.arraycopy(frameData, 0, this.model.scratchBuffer, 0, this.model.scratchBuffer.length);
            } else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.MT_MT_TDI_4G)) {
                if (EnumDeviceType.getCurrentDevice().isFrontCamera()) {
                    ImageUtil.nativeImageMirror(frameData, this.model.scratchBuffer, this.model.previewHeight, this.model.previewWidth, true);
                    // The last pixel is overwritten as a marker, 1 for the mirrored front-camera
                    // image and 0 for the back camera. Only the front-camera path also clears the
                    // rotate angle.
                    this.model.scratchBuffer[(this.model.previewHeight * this.model.previewWidth) - 1] = 1;
                    IrisEngineImpl.clearRotateAngle(this.model);
                } else {
                    System.arraycopy(frameData, 0, this.model.scratchBuffer, 0, this.model.scratchBuffer.length);
                    this.model.scratchBuffer[(this.model.previewHeight * this.model.previewWidth) - 1] = 0;
                }
            } else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.TB_TPS900)) {
                System.arraycopy(frameData, 0, this.model.scratchBuffer, 0, this.model.scratchBuffer.length);
            } else if (EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70) || EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C71)) {
                // For these models the downsampling call below passes its own front/back value as
                // its last argument instead of this l2r flag.
                EnumDeviceType.getCurrentDevice().setL2rFlag(1);
                System.arraycopy(frameData, 0, this.model.scratchBuffer, 0, this.model.scratchBuffer.length);
            } else {
                System.arraycopy(frameData, 0, this.model.scratchBuffer, 0, this.model.scratchBuffer.length);
            }
            // Eye detection reads the finished scratch image inside the lock. The downsampling
            // below reads it after the lock is released.
            IrisEngineImpl.detectEyes(this.model, this.model.scratchBuffer, this.model.previewHeight, this.model.previewWidth);
        }
        // For these three models the last argument is 1 for the front camera and 0 otherwise. All
        // other models pass the current device's l2r flag.
        if (EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C70) || EnumDeviceType.isSpecificDevice(EnumDeviceType.CW_C71) || EnumDeviceType.isSpecificDevice(EnumDeviceType.HCTX_LS_5512)) {
            if (EnumDeviceType.getCurrentDevice().isFrontCamera()) {
                irIrisRecognition.IKIRYChannelToDnIm(this.model.scratchBuffer, this.model.previewHeight, this.model.previewWidth, this.downsampledBuffer, this.model.previewHeight / this.downsampleFactor, this.model.previewWidth / this.downsampleFactor, this.downsampleFactor, this.model.rotateAngle, 1);
            } else {
                irIrisRecognition.IKIRYChannelToDnIm(this.model.scratchBuffer, this.model.previewHeight, this.model.previewWidth, this.downsampledBuffer, this.model.previewHeight / this.downsampleFactor, this.model.previewWidth / this.downsampleFactor, this.downsampleFactor, this.model.rotateAngle, 0);
            }
        } else {
            irIrisRecognition.IKIRYChannelToDnIm(this.model.scratchBuffer, this.model.previewHeight, this.model.previewWidth, this.downsampledBuffer, this.model.previewHeight / this.downsampleFactor, this.model.previewWidth / this.downsampleFactor, this.downsampleFactor, this.model.rotateAngle, EnumDeviceType.getCurrentDevice().l2rFlag());
        }
        // USB_21B frames go to removeBlink, which takes width before height, unlike the call
        // above. These frames are not sent to the preview callback from here.
        if (EnumDeviceType.isSpecificDevice(EnumDeviceType.USB_21B)) {
            IrisEngineImpl.removeBlink(this.model, this.downsampledBuffer, this.model.previewWidth / this.downsampleFactor, this.model.previewHeight / this.downsampleFactor);
        } else if (this.model.previewCallback != null) {
            this.model.previewCallback.onPreviewFrame(this.downsampledBuffer, this.model.previewWidth / this.downsampleFactor, this.model.previewHeight / this.downsampleFactor);
        }
    }
}
