package com.zenlerio.jio.jiocore;

/**
 * A basic callback interface for tasks to report their results
 *
 */
public interface TaskCallback {

    /**
     * Neither callback passes a value; the outcome is only which one is called.
     */
    public void onSuccess();
    public void onFailure();

}
