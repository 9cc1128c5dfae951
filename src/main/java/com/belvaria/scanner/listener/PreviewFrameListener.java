/*
 * Receives each raw preview frame along with the camera wrapper that produced it.
 */
package com.belvaria.scanner.listener;

import com.belvaria.scanner.device.BaseCamera;

public interface PreviewFrameListener {
    void onPreviewFrame(byte[] frame, BaseCamera camera);
}
