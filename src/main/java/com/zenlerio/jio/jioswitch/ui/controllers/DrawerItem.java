/*
 * Holds one drawer row's title, icon and enabled flag. DrawerAdapter reads the title and icon
 * fields directly and uses isEnabled to choose between a real row and a blank one.
 */
package com.zenlerio.jio.jioswitch.ui.controllers;

import android.graphics.drawable.Drawable;

public class DrawerItem {

	String title;
	Drawable icon;
	boolean enabled;

	public DrawerItem(String title, String subtitle, Drawable icon,
			boolean enabled) {
		super();
		this.title = title;
		this.icon = icon;
		this.enabled = enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

}
