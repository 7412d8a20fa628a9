/*
 * Stand-in for ExoPlayer 2's AspectRatioFrameLayout: no served ExoPlayer version has the API the
 * app calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that sizes itself to a width/height ratio, as its resize mode says. Without a
 * ratio (the default, 0) it measures like a plain FrameLayout.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    /** Fits the whole ratio inside the space given, shrinking one side. */
    public static final int RESIZE_MODE_FIT = 0;
    /** Keeps the width and sets the height from the ratio. */
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /** Keeps the height and sets the width from the ratio. */
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /** Fills the space given, ignoring the ratio. */
    public static final int RESIZE_MODE_FILL = 3;

    private float aspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the width/height ratio. */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /** Sets one of the RESIZE_MODE_* constants. */
    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (aspectRatio <= 0 || resizeMode == RESIZE_MODE_FILL || width == 0 || height == 0) {
            return;
        }
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = (int) (width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = (int) (height * aspectRatio);
                break;
            default:
                if (aspectRatio > (float) width / height) {
                    height = (int) (width / aspectRatio);
                } else {
                    width = (int) (height * aspectRatio);
                }
                break;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
