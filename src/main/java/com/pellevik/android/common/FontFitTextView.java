package com.pellevik.android.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text in 1px steps from maxTextSize toward minTextSize until one line
 * fits the width.
 */
public class FontFitTextView extends TextView
{

    // Represents the max size (in pixels) of the original text size
    private float maxTextSize;
    // Represents the min size (in pixels) of the text size
    private float minTextSize;

    // Using Paint for to compute the rendering properties
    private Paint testPaint;

    public FontFitTextView(Context context)
    {
        super(context);

        init();
    }

    public FontFitTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public FontFitTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    // Initialize the internal variables
    private void init()
    {
        this.testPaint = new Paint();
        testPaint.set(this.getPaint());

        // Taken at construction, so the XML textSize sets the upper bound.
        this.maxTextSize = this.getTextSize();

        this.minTextSize = 4;
    }

    /**
     * Call after setting a new text size. refitText itself changes the text size, so calling this
     * after a shrink locks in the smaller size as the max.
     */
    public void updateMaxSize(){
        this.maxTextSize = this.getTextSize();
        this.minTextSize = 4;
    }

    private void refitText(String text, int textWidth)
    {
        // Width is 0 before layout; the later onSizeChanged call does the fit instead.
        if (textWidth > 0)
        {
            int availableWidth = textWidth - this.getPaddingLeft()
                    - this.getPaddingRight();

            float trySize = this.maxTextSize;

            // Start with the max size, in the typeface the text is drawn with
            this.testPaint.set(this.getPaint());
            this.testPaint.setTextSize(trySize);

            // Reduce the font size until it fits the TextView
            while ((trySize > this.minTextSize)
                    && (this.testPaint.measureText(text) > availableWidth))
            {
                trySize -= 1;
                this.testPaint.setTextSize(trySize);
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after)
    {
        this.refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Only width affects fitting, so height-only changes are skipped.
        if (w != oldw)
        {
            this.refitText(this.getText().toString(), w);
        }
    }

    public float getMinTextSize()
    {
        return minTextSize;
    }

    public void setMinTextSize(int minTextSize)
    {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize()
    {
        return maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize)
    {
        this.maxTextSize = maxTextSize;
    }
}
