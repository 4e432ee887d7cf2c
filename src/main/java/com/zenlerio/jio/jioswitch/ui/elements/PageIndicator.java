/*
 * Lays out one bullet TextView per page in a row, with the current page shown darker. The page
 * count comes either from code or from XML attributes, and setCurrentIndicator later recolors
 * every bullet.
 */
package com.zenlerio.jio.jioswitch.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlerio.jio.jioswitch.R;

import java.util.ArrayList;

public class PageIndicator extends LinearLayout {

	int pageCount;
	int currentPage;

	ArrayList<TextView> indicators = new ArrayList<TextView>();

	public PageIndicator(Context context, int pageCount) {
		super(context);
		this.pageCount = pageCount;
		createIndicators(context);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray styleAttrs = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
		// Without attributes, one page is assumed and currentPage is 1, which addIndicator reads
		// as the first bubble.
		pageCount = styleAttrs.getInteger(1, 1);
		currentPage = styleAttrs.getInteger(0, 1);
		styleAttrs.recycle();

		createIndicators(context);
	}

	/**
	 * Takes a zero-based index: 0 darkens the first bubble and lightens every other one. An index
	 * outside the list leaves all bubbles light.
	 */
	public void setCurrentIndicator(int emptyBubble) {
		currentPage = emptyBubble;
		for(int bubble =0;bubble<indicators.size();bubble++) {
			if (bubble == emptyBubble) {
				indicators.get(bubble).setTextColor(Color.parseColor("#808080"));
			} else {
				indicators.get(bubble).setTextColor(Color.parseColor("#D3D3D3"));
			}
		}
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	private void createIndicators(Context context) {
		for (int i = 0; i < pageCount; i++) {
			addIndicator(context, i);
		}
	}

	private void addIndicator(Context context, int index) {
		TextView item = new TextView(context);
		item.setText("•");
		// Here currentPage counts from 1, so with currentPage 2 the bubble at index 1 starts dark.
		// The code-built constructor leaves currentPage at 0, so no bubble starts dark there.
		if(currentPage==index + 1) {
			item.setTextColor(Color.parseColor("#808080"));
		}

		item.setTextSize(48);

		addView(item);
		indicators.add(item);
	}

}
