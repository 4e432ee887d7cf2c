/*
 * Sorts networks with hotspots first, then boxes, then a connected network, then by stronger
 * signal.
 */
package com.zenlerio.jio.jioswitch.model;

import java.util.Comparator;

public class WifiNetworkComparator implements Comparator<WifiNetwork> {
	@Override
	public int compare(WifiNetwork lhs, WifiNetwork rhs) {
		int rcode = 0;
		if (lhs.isHotspot() && ! rhs.isHotspot()) rcode = -1;
		else if (! lhs.isHotspot() && rhs.isHotspot()) rcode = 1;
		else if (lhs.isBox() && ! rhs.isBox()) rcode = -1;
		else if (! lhs.isBox() && rhs.isBox()) rcode = 1;
		else if (lhs.isConnected()) rcode = -1;
		else if (rhs.isConnected()) rcode = 1;
		else rcode = lhs.compareLevel(rhs);
		return rcode;
	}
}
