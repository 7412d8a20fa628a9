package com.pellevik.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A card of the coin shop: the number of coins over the price, on a rounded background. A focused
 * text is white, for the selected (red) card; an unfocused one is dark, for a white card.
 */
public class ChargeCoinCardFrameLayout extends FrameLayout {

    private static final int AMOUNT_COLOR = Color.parseColor("#333333");
    private static final int PRICE_COLOR = Color.parseColor("#888888");

    private final GradientDrawable background = new GradientDrawable();
    private final TextView amountView;
    private final TextView priceView;

    public ChargeCoinCardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        background.setCornerRadius(8 * density);
        background.setStroke((int) density, Color.parseColor("#DDDDDD"));
        background.setColor(Color.WHITE);
        setBackground(background);
        setClickable(true);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        amountView = new TextView(context);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        amountView.setGravity(Gravity.CENTER);
        column.addView(amountView);

        priceView = new TextView(context);
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        priceView.setGravity(Gravity.CENTER);
        column.addView(priceView);

        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setViewCoinAmountFocus(false);
        setViewCoinPriceFocus(false);
    }

    /**
     * The card colour, as "#RRGGBB" or "#AARRGGBB".
     */
    public void setBGColor(String color) {
        background.setColor(Color.parseColor(color));
    }

    public void setViewCoinAmount(String amount, boolean focus) {
        amountView.setText(amount);
        setViewCoinAmountFocus(focus);
    }

    public void setViewCoinPrice(String price, boolean focus) {
        priceView.setText(price);
        setViewCoinPriceFocus(focus);
    }

    public void setViewCoinAmountFocus(boolean focus) {
        amountView.setTextColor(focus ? Color.WHITE : AMOUNT_COLOR);
    }

    public void setViewCoinPriceFocus(boolean focus) {
        priceView.setTextColor(focus ? Color.WHITE : PRICE_COLOR);
    }
}
