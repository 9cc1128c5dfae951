/*
 * Adapts the Android camera preview callback to the wrapper's frame listener. It drops frames
 * while the wrapper reports the preview as stopped, and passes the wrapper, not the platform
 * camera, to the listener.
 */
package com.belvaria.scanner.model;

import android.hardware.Camera;

final class CameraPreviewForwarder implements Camera.PreviewCallback {
    private IrCameraWrapper camera;

    CameraPreviewForwarder(IrCameraWrapper camera) {
        this.camera = camera;
    }

    @Override
    public final void onPreviewFrame(byte[] frame, Camera camera) {
        if (this.camera.isStopPreview()) {
            return;
        }

        if (this.camera.frameListener != null) {
            this.camera.frameListener.onPreviewFrame(frame, this.camera);
        }
    }
}
