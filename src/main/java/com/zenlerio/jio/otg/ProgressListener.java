package com.zenlerio.jio.otg;

/**
 * Progress callback; onProgressPair reports sent and received counts separately.
 */
public interface ProgressListener {
    void onProgress(int progress);

    void onProgressPair(int sent, int received);
}
