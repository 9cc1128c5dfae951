/*
 * Collects the images selected from one frame, tagged with that frame's capture time.
 * SelectImageTask passes a batch on only when it holds at least one image.
 */
package com.belvaria.ia.capture;

import drarovex.algo.algorithm.IrisImageInfo;

import java.util.ArrayList;
import java.util.List;

public final class ImageBatch {

    long timestamp;
    public List<IrisImageInfo> images = new ArrayList<>();

    public ImageBatch(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void addImage(IrisImageInfo image) {
        images.add(image);
    }

}
