package com.zenlerio.jio.jioswitch.ui.fragments;

/**
 * Empty interface; it declares nothing, so implementing it only adds this type.
 */
public interface NotSwipeableAfterTransfer {
}
