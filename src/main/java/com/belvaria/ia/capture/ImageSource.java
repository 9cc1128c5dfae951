package com.belvaria.ia.capture;

/**
 * Hands selected image batches from the selection thread to a consumer.
 */
public interface ImageSource {

    /** Returns the selected image, waiting briefly if none is ready; may return null. */
    public ImageBatch takeSelectedImage() throws InterruptedException;

    /** Clears the selected image and returns it. */
    public ImageBatch clearSelectedImage() throws InterruptedException;
   
}
