/*
 * Declares an empty marker interface; implementing it adds no methods or behaviour of its own.
 */
package com.zenlerio.jio.jioswitch.ui.fragments;

public interface SelectionMarker {

}
