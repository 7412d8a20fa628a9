/*
 * Draws page dots for a ViewPager. setViewPager stores the pager and registers a listener whose
 * callbacks update currentPage, scrollPage and scrollOffset and redraw. onMeasure and onDraw both
 * take the page count from the pager's adapter, so the view stays empty until it is given a pager
 * with an adapter. Circle centres sit 4r apart.
 */
package com.pellevik.android.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One circle per page of a ViewPager, in a centred row: every page in the page colour, the current
 * one filled with the fill colour. With snap the fill jumps when a page is selected; without it
 * the fill follows the swipe.
 */
public class CirclePageIndicator extends View {

    /**
     * The constructor turns this into pixels, so on a 2.0-density screen radius is 8 px.
     */
    private static final int RADIUS_DP = 4;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    private ViewPager viewPager;
    private boolean snap;
    private int currentPage;
    private int scrollPage;
    private float scrollOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = RADIUS_DP * context.getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
        // Defaults are translucent black, with the fill darker than the page circles. setPageColor
        // and setFillColor replace them.
        pagePaint.setColor(0x11000000);
        fillPaint.setColor(0x33000000);
    }

    /**
     * Starts at the pager's current page and follows its page changes.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        scrollPage = currentPage;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollPage = position;
                scrollOffset = positionOffset;
                // With snap on, scroll progress is stored but not drawn, so no redraw is needed
                // until onPageSelected.
                if (!snap) {
                    invalidate();
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // The new pager's page count can change the measured width, so layout runs again.
        requestLayout();
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    private int pageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three pages at r = 8 px give (12 - 2) * 8 = 80 px plus padding. Zero pages give 0 rather
        // than -16, thanks to Math.max.
        int count = pageCount();
        // Circles are one diameter apart: count * 2r plus (count - 1) * 2r of gaps.
        int width = (int) Math.ceil(Math.max(0, count * 4 - 2) * radius) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float step = 4 * radius;
        float rowWidth = (count * 4 - 2) * radius;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The row is centred in the padded area, and adding r moves from the row's left edge to
        // the first centre.
        float firstX = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * step, y, radius, pagePaint);
        }
        // Without snap the fill can sit between circles. Page 1 scrolled 0.5 draws at firstX + 1.5
        // * step, halfway to page 2.
        float fillPosition = snap ? currentPage : scrollPage + scrollOffset;
        canvas.drawCircle(firstX + fillPosition * step, y, radius, fillPaint);
    }
}
