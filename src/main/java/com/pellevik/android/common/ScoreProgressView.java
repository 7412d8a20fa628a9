/*
 * Draws a circular progress ring: a grey full circle with a lighter arc on top whose length
 * follows a progress value from 0 to 100. The size given at construction fixes the drawing square
 * once in init, so later layout size changes do not move the ring.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ScoreProgressView extends View {
    private Paint emptyPaint;
    private Paint progressPaint;
    private float sweepAngle;
    private final RectF outerRect = new RectF();
    private int progressWidth = 5;
    private int size;

    public ScoreProgressView(Context context, int size) {
        super(context);
        this.size = size;
        init();
    }

    private void init() {
        // Insets the oval by the stroke width on every side so the stroke stays inside the size
        // square.
        outerRect.set(progressWidth, progressWidth, size - progressWidth, size - progressWidth);

        progressPaint = new Paint() ;
        progressPaint.setColor(Color.argb(150, 255, 255, 255));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);

        emptyPaint = new Paint();
        emptyPaint.setColor(Color.argb(150, 150, 150, 150));
        emptyPaint.setAntiAlias(true);
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(progressWidth);
    }

    public void setProgress(int progress) {
        if (progress > 100 || progress < 0) {
            throw new IllegalArgumentException("the progress range is [0, 100]");
        }

        // Example: progress 25 gives 0.25 * 360 = 90 degrees.
        this.sweepAngle = progress / 100f * 360;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(outerRect, 360, 360, false, emptyPaint);
        // Starts at 270 degrees, the top, with a negative sweep, so the arc grows
        // counterclockwise.
        canvas.drawArc(outerRect, 270, -sweepAngle, false, progressPaint);
    }
}
