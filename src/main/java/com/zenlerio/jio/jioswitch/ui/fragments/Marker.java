package com.zenlerio.jio.jioswitch.ui.fragments;

/**
 * Declares no members, so implementing it adds no obligations.
 */
public interface Marker {

}
