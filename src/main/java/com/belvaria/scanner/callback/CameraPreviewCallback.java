/*
 * Receives preview images together with their size; IrisEngineImpl.removeBlink sends it the
 * blink-filtered buffer. UVCPreviewCallback adds flip and connection events, while the other two
 * nested interfaces add no methods.
 */
package com.belvaria.scanner.callback;

public interface CameraPreviewCallback {
    void onPreviewFrame(byte[] imageData, int width, int height);

    interface UVCPreviewCallback extends CameraPreviewCallback {
        void onDeviceFlip(boolean error);

        void onCameraDisconnected();

        void onCameraDettached();

        void onCameraConnected();
    }

    interface IRPreviewCallback extends CameraPreviewCallback {

    }

    interface SSPreviewCallback extends CameraPreviewCallback {

    }
}
