/*
 * Receives raw frames from the USB camera and, unless the preview is stopped, copies each one into
 * a byte array and passes it to the wrapper's frame listener.
 */
package com.belvaria.scanner.model;

import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;

final class CameraFrameListener implements IFrameCallback {
    private UvcCameraWrapper camera;

    CameraFrameListener(UvcCameraWrapper uvcCamera) {
        this.camera = uvcCamera;
    }

    @Override
    public final void onFrame(ByteBuffer buffer) {
        if (!this.camera.isStopPreview()) {
            // While lampIdle is set, the lamps are switched on with these fixed arguments on each
            // frame before handleLampIdle is given the wrapper.
            if (this.camera.lampIdle) {
                UvcCameraWrapper.camera.setLamp(3, 1);
                UvcCameraWrapper.camera.setLamp(4, 1);
                UvcCameraWrapper.camera.setLamp(5, 1);
                UvcCameraWrapper.handleLampIdle(this.camera);
            }
            if (this.camera.frameListener != null && UvcCameraWrapper.camera != null) {
                // The array is allocated once from the first frame's capacity and then reused.
                // Every later frame must hold at least that many bytes, and each frame overwrites
                // the same array, so a listener that keeps it sees it change on the next frame.
                if (this.camera.frameBuffer == null) {
                    this.camera.frameBuffer = new byte[buffer.capacity()];
                }
                buffer.get(this.camera.frameBuffer, 0, this.camera.frameBuffer.length);
                this.camera.frameListener.onPreviewFrame(this.camera.frameBuffer, this.camera);
            }
        }
    }
}
