/*
 * Runnable whose run method returns at once without doing anything.
 */
package com.zenlerio.jio.jioswitch.ui;

class IdleRunnable implements Runnable {
    @Override
    public void run() {
    }
}
