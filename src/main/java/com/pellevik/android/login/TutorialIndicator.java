/*
 * Draws a horizontal row of dots, one per tutorial page, centred in the view, with the current
 * page shown as a larger dot in a second colour. Position and count are set through setup or the
 * two setters, and each of them redraws only when a value actually changes. The radii come from
 * dimension resources, and nothing is drawn until a position inside the count is set.
 */
package com.pellevik.android.login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pellevik.android.R;

public class TutorialIndicator extends View {
    private Paint currentPaint;
    private Paint normalPaint;
    private int currentRadius;
    private int normalRadius;
    private int distance;
    private int currentPosition = -1;
    private int totalItems = 0;

    public TutorialIndicator(Context context) {
        this(context, null);
    }

    public TutorialIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TutorialIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init overwrites both radii from dimension resources; distance keeps 12 px as the gap
        // between neighbouring dots.
        normalRadius = 12;
        currentRadius = 16;
        distance = 12;
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setStyle(Paint.Style.FILL);
        normalPaint.setColor(resources.getColor(R.color.circle_indicator_page_color));

        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(resources.getColor(R.color.circle_indicator_fill_color));

        normalRadius = resources.getDimensionPixelOffset(R.dimen.tutorial_dots_normal_radius);
        currentRadius = resources.getDimensionPixelOffset(R.dimen.tutorial_dots_selected_radius);
    }

    public void setup(int position, int total) {
        if (currentPosition == position && totalItems == total) {
            return;
        }

        currentPosition = position;
        totalItems = total;
        invalidate();
    }

    public void setTotalItems(int totalItems) {
        if (this.totalItems == totalItems) {
            return;
        }

        this.totalItems = totalItems;
        invalidate();
    }

    public void setCurrentPosition(int newPosition) {
        if (currentPosition == newPosition) {
            return;
        }

        currentPosition = newPosition;
        invalidate();
    }

    /**
     * Takes whatever size the parent offers, whatever the spec mode, so the layout must give this
     * view a size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An out-of-range position or an empty count draws nothing, which includes the initial
        // position of -1.
        if (currentPosition < 0 || totalItems < 1 || currentPosition >= totalItems) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // Row width is total-1 normal dots, one current dot and total-1 gaps; with radii 12 and
        // 16, gap 12 and 3 dots that gives 48 + 32 + 24 = 104.
        int fullLineLen = normalRadius * 2 * (totalItems - 1) + currentRadius * 2 + (totalItems - 1) * distance;
        int y = height / 2;

        // Each centre is the left margin plus the dots and gaps before it plus its own radius, and
        // dots after the current one shift by the larger dot's width. For position 1 of 3 with the
        // numbers above and margin m, the centres fall at m+12, m+52 and m+92.
        for (int i = 0; i < totalItems; i++) {
            if (i < currentPosition) {
                canvas.drawCircle((width - fullLineLen) / 2 + normalRadius * (2 * i + 1) + i * distance, y, normalRadius, normalPaint);
            } else if (i == currentPosition) {
                canvas.drawCircle((width - fullLineLen) / 2 + normalRadius * 2 * i + currentRadius + i * distance, y, currentRadius, currentPaint);
            } else {
                canvas.drawCircle((width - fullLineLen) / 2 + currentRadius * 2 + normalRadius * (2 * i - 1) + i * distance, y, normalRadius, normalPaint);
            }
        }
    }
}
