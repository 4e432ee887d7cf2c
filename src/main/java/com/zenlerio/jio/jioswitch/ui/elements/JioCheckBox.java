/*
 * Check box whose drawable state can also carry two custom states, transfer complete and transfer
 * supported, so a selector drawable can style it by transfer status. Each setter stores its flag
 * and calls refreshDrawableState, which makes Android rebuild the state through
 * onCreateDrawableState.
 */
package com.zenlerio.jio.jioswitch.ui.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.zenlerio.jio.jioswitch.R;

public class JioCheckBox extends CheckBox {

    private boolean transferComplete;
    private boolean transferSupported;
    private static final int[] TRANSFER_COMPLETE_STATE = {R.attr.state_transfer_complete};
    private static final int[] TRANSFER_SUPPORTED_STATE = {R.attr.state_transfer_supported};


    /**
     * Reads no attributes, so both flags start false.
     */
    public JioCheckBox(Context context) {
        super(context);
    }

    public JioCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public JioCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Only index 0 of the TransferState styleable is read, into transferComplete;
     * transferSupported is set only through its setter.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TransferState, 0, 0);
        transferComplete = a.getBoolean(0, false);
        a.recycle();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved, one for each custom state that mergeDrawableStates may
        // append.
        final int[] states = super.onCreateDrawableState(extraSpace + 2);
        if (transferComplete) {
            mergeDrawableStates(states, TRANSFER_COMPLETE_STATE);
        }
        if (transferSupported) {
            mergeDrawableStates(states, TRANSFER_SUPPORTED_STATE);
        }
        return states;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshDrawableState();
    }

    public void setTransferComplete(boolean transferComplete) {
        this.transferComplete = transferComplete;
        refreshDrawableState();
    }

    public void setTransferSupported(boolean transferSupported) {
        this.transferSupported = transferSupported;
        refreshDrawableState();
    }
}
