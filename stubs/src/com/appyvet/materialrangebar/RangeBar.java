/*
 * Stand-in for MaterialRangeBar's RangeBar (not served by any registry here). Own code written
 * from the app's calls: a single-pin seek bar over evenly spaced ticks.
 */
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * Ticks hold the values 1 to tickEnd, at indexes 0 to tickEnd - 1. Touching or dragging moves the
 * pin to the nearest tick. Tick i is drawn in tickColors[i] (grey when not given) and the pin in
 * the colour of its tick.
 */
public class RangeBar extends View {

    /**
     * Told of pin moves and of the start and end of a touch. The pin is the right pin; the left
     * pin stays at index 0.
     */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    private static final int TICK_START = 1;
    private static final int DEFAULT_COLOR = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ArrayList<Integer> tickColors = new ArrayList<>();
    private int tickEnd = TICK_START;
    private int pinIndex;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setTickColors(ArrayList<Integer> colors) {
        tickColors.clear();
        tickColors.addAll(colors);
        invalidate();
    }

    /**
     * Sets the last tick value, so there are tickEnd ticks (none when below 1). The pin stays on
     * the last tick if its index is now past it.
     */
    public void setTickEnd(int tickEnd) {
        this.tickEnd = tickEnd;
        pinIndex = Math.max(0, Math.min(pinIndex, getTickCount() - 1));
        invalidate();
    }

    /**
     * Moves the pin to the tick at index and tells the listener; an index with no tick is ignored.
     */
    public void setSeekPinByIndex(int index) {
        if (index < 0 || index >= getTickCount()) {
            return;
        }
        pinIndex = index;
        invalidate();
        notifyRangeChange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getTickCount();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setColor(DEFAULT_COLOR);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(tickX(0), centerY, tickX(Math.max(0, count - 1)), centerY, paint);
        for (int i = 0; i < count; i++) {
            paint.setColor(tickColor(i));
            canvas.drawCircle(tickX(i), centerY, 4 * density, paint);
        }
        if (count > 0) {
            paint.setColor(tickColor(pinIndex));
            canvas.drawCircle(tickX(pinIndex), centerY, 10 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getTickCount() == 0) {
            return false;
        }
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onTouchStarted(this);
                }
                movePin(nearestTick(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                movePin(nearestTick(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                if (listener != null) {
                    listener.onTouchEnded(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void movePin(int index) {
        if (index != pinIndex) {
            pinIndex = index;
            invalidate();
            notifyRangeChange();
        }
    }

    private void notifyRangeChange() {
        if (listener != null) {
            listener.onRangeChangeListener(this, 0, pinIndex, String.valueOf(TICK_START),
                    String.valueOf(TICK_START + pinIndex));
        }
    }

    private int getTickCount() {
        return Math.max(0, tickEnd - TICK_START + 1);
    }

    private int tickColor(int index) {
        return index < tickColors.size() ? tickColors.get(index) : DEFAULT_COLOR;
    }

    /**
     * Ticks are spread evenly between the padding, leaving room for the pin at both ends.
     */
    private float tickX(int index) {
        float left = getPaddingLeft() + 10 * density;
        float right = getWidth() - getPaddingRight() - 10 * density;
        int count = getTickCount();
        if (count <= 1) {
            return (left + right) / 2;
        }
        return left + (right - left) * index / (count - 1);
    }

    private int nearestTick(float x) {
        int count = getTickCount();
        float left = tickX(0);
        float right = tickX(count - 1);
        if (count <= 1 || right <= left) {
            return 0;
        }
        int index = Math.round((x - left) / (right - left) * (count - 1));
        return Math.max(0, Math.min(count - 1, index));
    }
}
