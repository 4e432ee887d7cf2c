/*
 * A checkbox whose button image switches among three loaded drawables for checked, unchecked and
 * disabled. In transfer-screen mode it leaves the image as it is instead. It also adds two custom
 * drawable states, transfer complete and transfer supported, so state-list resources can react to
 * them. Each setter refreshes the drawable state, and transfer complete can start from an XML
 * attribute.
 */
package com.zenlerio.jio.jioswitch.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenlerio.jio.jiocore.support.FileLogger;
import com.zenlerio.jio.jioswitch.R;
import com.zenlerio.jio.jioswitch.icons.DrawableLoader;

public class DataClassCheckBox extends CheckBox {

	private static final FileLogger logger = FileLogger.getInstance();

	private static final int[] transferCompleteState = {
		R.attr.state_transfer_complete
	};

	private static final int[] transferSupportedState = {
		R.attr.state_transfer_supported
	};

	private boolean transferComplete;
	/**
	 * When true, setChecked and setEnabled leave the button drawable untouched.
	 */
	private boolean transferScreen = false;
	private boolean transferSupported;
	private Drawable selectedDrawable = null;
	private Drawable unselectedDrawable = null;
	private Drawable disabledDrawable = null;

	public DataClassCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDrawables(context);
		// Styled attributes are skipped in the layout editor's preview mode.
		if (!isInEditMode()) {
			loadAttributes(context, attrs);
		}
	}

	public DataClassCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawables(context);
		if (!isInEditMode()) {
			loadAttributes(context, attrs);
		}
	}

	public DataClassCheckBox(Context context) {
		super(context);
		initDrawables(context);
	}

	private void initDrawables(Context context) {
		selectedDrawable = DrawableLoader.loadDrawable(context, R.xml.checkbox_selected);
		unselectedDrawable = DrawableLoader.loadDrawable(context, R.xml.checkbox_unselected);
		disabledDrawable = DrawableLoader.loadDrawable(context, R.xml.checkbox_disabled);
		// The parent constructor's setChecked ran before the drawables were loaded.
		setButtonDrawable(isChecked() ? selectedDrawable : unselectedDrawable);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots are reserved, one for each custom state, so merging both below has room
		// in the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
		if (transferComplete) {
			mergeDrawableStates(drawableState, transferCompleteState);
		}
		if (transferSupported) {
			mergeDrawableStates(drawableState, transferSupportedState);
		}
		return drawableState;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		if (!transferScreen) {
			if (checked) {
				setButtonDrawable(selectedDrawable);
			} else {
				setButtonDrawable(unselectedDrawable);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only disabling swaps the image. Enabling again keeps the disabled drawable until the
		// next setChecked call.
		if (!enabled && !transferScreen) {
			setButtonDrawable(disabledDrawable);
		}
		if (!isInEditMode()) {
			refreshDrawableState();
		}
	}

	public void setTransferComplete(boolean complete) {
		transferComplete = complete;
		refreshDrawableState();
	}

	/**
	 * This does not change the current drawable; it only changes how later setChecked and
	 * setEnabled calls behave.
	 */
	public void setTransferScreen(boolean transferScreen) {
		this.transferScreen = transferScreen;
	}

	public void setTransferSupported(boolean supported) {
		transferSupported = supported;
		refreshDrawableState();
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		final TypedArray attrVals = context.obtainStyledAttributes(attrs, R.styleable.TransferState, 0, 0);
		// Index 0 of the TransferState styleable sets the starting transfer-complete state,
		// defaulting to false. Transfer-supported has no XML value here and starts false.
		transferComplete = attrVals.getBoolean(0, false);
		attrVals.recycle();
	}
}
