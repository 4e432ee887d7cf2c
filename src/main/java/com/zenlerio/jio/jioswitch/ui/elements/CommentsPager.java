/*
 * A ViewPager that answers false to canScrollHorizontally in both directions, so any caller asking
 * whether it can scroll sideways is told it cannot.
 */
package com.zenlerio.jio.jioswitch.ui.elements;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class CommentsPager extends ViewPager {

	public CommentsPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentsPager(Context context) {
		super(context);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

}
