package com.zenlerio.jio.jioswitch.ui.fragments;

/**
 * Empty interface with no members; a class implementing it gains only this type.
 */
public interface NotSwipeableDuringTransfer {
}
