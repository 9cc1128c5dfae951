package com.belvaria.eyecloudclient;

/**
 * Called, on a background thread, when an EyeCloudClient request ends: with the host's reply
 * packet, the face it returned (empty if none), the seconds the iris capture took and the status.
 */
public interface OnEyeCloudClientReturnListener {
    /**
     * Runs on a background thread, so any view update from here must be posted to the main thread.
     */
    void onEyeCloudClientReturn(Long ReturnValue, String ReturnedPacket, String extra, byte[] ReturnedFace,
                                Double CaptureTime, Long StatusVal, String StatusStr);
}
