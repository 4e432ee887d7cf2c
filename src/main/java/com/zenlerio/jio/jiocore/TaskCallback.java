package com.zenlerio.jio.jiocore;

/**
 * A basic callback interface for tasks to report their results
 *
 */
public interface TaskCallback {

    /**
     * pause: a screen of the app is in front; resume: none is.
     */
    public void pause();
    public void resume();

}
