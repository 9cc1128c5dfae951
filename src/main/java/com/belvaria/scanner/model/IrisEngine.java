package com.belvaria.scanner.model;

import com.belvaria.irisalgo.util.FeatureList;
import com.belvaria.scanner.callback.IrisCaptureCallback;
import com.belvaria.scanner.callback.IrisProcessCallback;
import com.belvaria.scanner.settings.CaptureConfig;
import com.belvaria.sc.params.EnrollConfig;
import com.belvaria.sc.params.IdentifyConfig;

/**
 * Entry contract for capture, enroll and identify tasks; only one task runs at a time.
 */
public interface IrisEngine {

    /**
     * Capture/enroll/identify are using camera, make sure you put resume call in appropriate
     * position
     */
    void resume();

    /**
     * Capture/enroll/identify are using camera, make sure you put pause call in appropriate
     * position
     */
    void pause();

    /**
     * Gallery for matchIdentity.
     */
    void setIrisData(FeatureList irisData);

    /**
     * Returns the matched index, -1 on no match or error, -2 with no enrolled data, -3 for native
     * code -8815.
     */
    int matchIdentity(byte[] testIrisData);

    void doCaptureTask(CaptureConfig config, IrisCaptureCallback captureCallback);

    void doEnrollTask(EnrollConfig config, IrisProcessCallback processCallback);

    void doIdentifyTask(IdentifyConfig config, IrisProcessCallback processCallback);

    void release();

    /**
     * The three lists are handed to the next identify task.
     */
    void setIrisData(FeatureList featureList1, FeatureList featureList2, FeatureList featureList3);

    void stopAlgo();

    boolean isActive();

    void saveImage(boolean enable);

    /**
     * Bit 0 keeps preview running and bit 1 keeps the flash on when a task stops.
     */
    void updateReserveInfo(int reserveInfo);

    long checkCompatibility(byte[] irisData1, byte[] irisData2, long lparam, long[] result);

    byte[] generateTemplateFromImage(byte[] image, int workMode);

}
