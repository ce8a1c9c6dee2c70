package com.elnotra.recordings;

/**
 * Listener interface that is invoked when an image has finished downloading.
 */
public interface ImageLoadListener {

    /**
     * Callback that is invoked when an image finishes loading or if it fails.
     */
    public void onLoadFinished();
}
