/*
 * A RecyclerView that stops nested scrolling while its first item is fully visible and the finger
 * drags down, so the parent can respond, and starts vertical nested scrolling for any other move.
 * startY holds the y of the last ACTION_DOWN.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NestedVerticalRecyclerView extends RecyclerView {

    private float startY;

    public NestedVerticalRecyclerView(Context context) {
        super(context);
    }

    public NestedVerticalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedVerticalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        float y = ev.getY();

        // Requires a LinearLayoutManager or subclass; the cast runs on every touch event.
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();

        switch(action) {
            case MotionEvent.ACTION_DOWN:
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean isFirstItem = manager.findFirstCompletelyVisibleItemPosition() == 0;
                // Example: down at y 200 and a move to 260 with item 0 fully shown stops nested
                // scrolling; a move to 150 starts it.
                if (isFirstItem && y > startY) {
                    stopNestedScroll();
                } else {
                   startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                }
                break;
        }

        return super.onTouchEvent(ev);
    }
}
