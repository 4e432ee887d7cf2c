package com.zenlerio.jio.jioswitch.ui.fragments;

/**
 * Empty interface; implementing it adds this type and nothing else.
 */
public interface SwipeableDuringTransfer {
}
