/*
 * A ScrollView that lets its parent have touches while scrolled to the very top and the finger has
 * not yet moved up, and keeps them otherwise by telling the parent not to intercept. startY and
 * movingDown track the current gesture and are reset on up or cancel. Scroll offset changes are
 * forwarded to an optional NestedScrollListener.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {

    private float startY;
    private boolean movingDown;
    private NestedScrollListener listener;

    public NestedScrollView(Context context) {
        super(context);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A scroll offset of 0 means the content is at its top.
        if (getScrollY() == 0 && !movingDown) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                startY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (startY != 0 && startY > ev.getY()) {
                    movingDown = true;
                }
            }
        } else {
           getParent().requestDisallowInterceptTouchEvent(true);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            movingDown = false;
            startY = 0f;
        } else if (getScrollY() == 0 && !movingDown) {
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }

        return super.onTouchEvent(ev);
    }

    public void setNestedScrollListener(NestedScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Calls super first, then passes the new and old offsets unchanged to the listener.
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface NestedScrollListener {
        void onScrollChanged(NestedScrollView scrollView, int l, int t, int oldl, int oldt);
    }
}
