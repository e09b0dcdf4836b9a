package com.cjt2325.cameralibrary.listener;

/**
 * Failures of the camera page, reported on the main thread.
 */
public interface ErrorListener {
    /** The camera can't be opened. */
    void onError();

    /** The recorder can't start. */
    void AudioPermissionError();
}
