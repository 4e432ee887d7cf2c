package com.zenlerio.jio.jioswitch.ui.fragments;

/**
 * Declares no members; implementing it only marks the class with this type.
 */
public interface SwipeableAfterTransfer {
}
