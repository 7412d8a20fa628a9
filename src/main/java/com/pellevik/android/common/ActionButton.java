/*
 * Creates a non-focusable button with a transparent background whose left compound drawable is the
 * icon of an ActionButtonType, taken either from a layout attribute or passed in directly;
 * setCountLabel sets its text.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.pellevik.android.R;

public class ActionButton extends Button {

    private ActionButtonType type;

    public ActionButton(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setFocusable(false);

        if (attributeSet != null)
        {
            // Reads the first ActionButton styleable attribute, defaulting to 0, which getById
            // maps to UPVOTE, and recycles the TypedArray. Without attributes, no type or icon is
            // set.
            TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.ActionButton, 0, 0);
            this.type = ActionButtonType.getById(a.getInteger(0, 0));
            a.recycle();

            this.setCompoundDrawablesWithIntrinsicBounds(type.iconId, 0, 0, 0);
        }
    }

    public ActionButton(Context context, ActionButtonType type)
    {
        super(context, null);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setFocusable(false);

        this.type = type;
        this.setCompoundDrawablesWithIntrinsicBounds(type.iconId, 0, 0, 0);
    }

    public void setCountLabel(String text)
    {
        this.setText(text);
    }
}
