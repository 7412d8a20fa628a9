/*
 * A ListView for use inside a scrolling parent: while the list shows its top and the finger has
 * not moved up, the parent may take the touch, and otherwise the list keeps it by asking the
 * parent not to intercept. startY records where the gesture began and movingDown latches once the
 * finger moves above it; both reset on up or cancel. While the list owns the gesture it also
 * reports changes of finger direction to an optional listener.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class NestedListView extends ListView {
    
    /**
     * A value of 0 means no gesture start is recorded, which is why the checks test startY != 0.
     */
    private float startY;
    private boolean movingDown;
    private float directionBase;
    private ScrollDirectionChangedListener directionListener;
    /**
     * Last reported direction; it starts as up, so the first report is a non-up one, and it is not
     * reset between gestures.
     */
    private boolean wasLastUp = true;

    public NestedListView(Context context) {
        super(context);
    }

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int scrollY = 0;

        View topChild = getChildAt(0);

        if (topChild != null) {
            // Top edge of the first attached child; 0 or more together with position 0 means the
            // list shows its very top.
            scrollY = topChild.getTop();
        }

        if (getFirstVisiblePosition() == 0 && scrollY >= 0 && !movingDown) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                startY = ev.getY();
            } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                // A smaller y means the finger moved up the screen; from then on the list keeps
                // the gesture.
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
        int scrollY = 0;

        View topChild = getChildAt(0);

        if (topChild != null) {
            scrollY = topChild.getTop();
        }

        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            movingDown = false;
            startY = 0f;
            directionBase = 0f;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (startY != 0 && startY > ev.getY()) {
                movingDown = true;
            }

            // At the top before any upward drag, the parent may intercept and returning false
            // leaves the event to it.
            if (getFirstVisiblePosition() == 0 && scrollY >= 0 && !movingDown) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            } else {
               getParent().requestDisallowInterceptTouchEvent(true);

                if (directionListener != null) {
                    // The base is the first y handled while the list owns the gesture and holds
                    // until up or cancel; e.g. base 500, a move to 480 reports not going up, then
                    // a move to 520 reports going up.
                    if (directionBase == 0f) {
                        directionBase = ev.getY();
                    }

                    if (wasLastUp && directionBase > ev.getY()) {
                        wasLastUp = false;
                        directionListener.onScrollDirectionChanged(this, false);
                    } else if (!wasLastUp && directionBase < ev.getY()) {
                        wasLastUp = true;
                        directionListener.onScrollDirectionChanged(this, true);
                    }
                }
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setScrollDirectionChangedListener(ScrollDirectionChangedListener listener) {
        this.directionListener = listener;
    }

    public interface ScrollDirectionChangedListener {
        void onScrollDirectionChanged(NestedListView listView, boolean isGoingUp);
    }
}
