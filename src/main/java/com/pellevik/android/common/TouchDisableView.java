package com.pellevik.android.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one content view at its own full size. While touch is disabled the content gets no
 * touches: they go to this view itself, so its own click listener (SlideMenu's "close the menu")
 * receives the taps.
 */
public class TouchDisableView extends ViewGroup {

    private View content;
    private boolean touchDisabled;

    public TouchDisableView(Context context) {
        super(context);
    }

    /**
     * Replaces the content view. The view must not have another parent.
     */
    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content);
    }

    public void setTouchDisable(boolean disabled) {
        touchDisabled = disabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (content != null) {
            content.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchDisabled;
    }
}
