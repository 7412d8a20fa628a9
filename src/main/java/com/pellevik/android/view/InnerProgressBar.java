package com.pellevik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal, determinate ProgressBar (range 0..max, 100 by default). Its look comes from the
 * progress drawable the screens give it: a layer list whose android.R.id.background layer is the
 * track and whose android.R.id.progress layer (a ClipDrawable) is the fill.
 */
public class InnerProgressBar extends ProgressBar {

    public InnerProgressBar(Context context) {
        this(context, null);
    }

    public InnerProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public InnerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(false);
    }
}
