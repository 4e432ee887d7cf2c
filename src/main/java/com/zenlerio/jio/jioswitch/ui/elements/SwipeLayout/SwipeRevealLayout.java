package com.zenlerio.jio.jioswitch.ui.elements.SwipeLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A row whose front view (the last child) slides left to reveal the view behind it (the first
 * child, laid out at the right edge). States: 0 closed, 1 closing, 2 open, 3 opening, 4 dragging.
 * SwipeLayoutManager keeps the state of each bound id.
 */
public class SwipeRevealLayout extends FrameLayout {

    public static final int STATE_CLOSE = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_OPEN = 2;
    public static final int STATE_OPENING = 3;
    public static final int STATE_DRAGGING = 4;

    public interface DragStateListener {
        void onDragStateChanged(int state);
    }

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    private final ViewDragHelper dragHelper;
    private DragStateListener dragStateListener;
    private SwipeListener swipeListener;
    private int state = STATE_CLOSE;
    private int offset = 0;
    private boolean lockDrag = false;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    private View getMainView() {
        return getChildAt(getChildCount() - 1);
    }

    private int getRevealRange() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    public boolean isOpen() {
        return state == STATE_OPEN;
    }

    /** Stops a running slide; the next open or close places the row. */
    public void reset() {
        dragHelper.abort();
    }

    public void open(boolean animation) {
        slideTo(-getRevealRange(), animation, STATE_OPENING, STATE_OPEN);
    }

    public void close(boolean animation) {
        slideTo(0, animation, STATE_CLOSING, STATE_CLOSE);
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public void setDragStateChangeListener(DragStateListener listener) {
        dragStateListener = listener;
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    private void slideTo(int target, boolean animation, int movingState, int restState) {
        View main = getMainView();
        if (main == null) {
            return;
        }
        if (animation && isLaidOut()) {
            setState(movingState);
            dragHelper.smoothSlideViewTo(main, getPaddingLeft() + target, main.getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            // An unmeasured row opens on its first layout, when the revealed width is known.
            offset = restState == STATE_OPEN ? Integer.MIN_VALUE : 0;
            setState(restState);
            requestLayout();
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (dragStateListener != null) {
                dragStateListener.onDragStateChanged(newState);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View main = getMainView();
        if (main != null) {
            offset = Math.max(offset, -getRevealRange());
            main.offsetLeftAndRight(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !lockDrag && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lockDrag) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !lockDrag && child == getMainView();
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getRevealRange();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(getPaddingLeft() - getRevealRange(), Math.min(left, getPaddingLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean open = xvel < 0 || (xvel == 0 && -offset > getRevealRange() / 2);
            if (open) {
                open(true);
            } else {
                close(true);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            offset = left - getPaddingLeft();
            int range = getRevealRange();
            if (swipeListener != null && range > 0) {
                swipeListener.onSlide(SwipeRevealLayout.this, -offset / (float) range);
                if (offset == 0) {
                    swipeListener.onClosed(SwipeRevealLayout.this);
                } else if (offset == -range) {
                    swipeListener.onOpened(SwipeRevealLayout.this);
                }
            }
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                getParent().requestDisallowInterceptTouchEvent(true);
                setState(STATE_DRAGGING);
            } else if (dragState == ViewDragHelper.STATE_IDLE) {
                setState(offset == 0 ? STATE_CLOSE : STATE_OPEN);
            }
        }
    }
}
