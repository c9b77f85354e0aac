package com.sec.android.app.SoundRecognizer;

/**
 * Interface for Recognition client
 */
public interface SoundRecognizerListener {
    /**
     * Implemented by the client given to SoundRecognizer, which hands it to each recording task it
     * starts.
     */
    void onRMSValue(int rms);

    /**
     * Called when results are detected.
     */
    void onResults(int type,int[] results);
}
