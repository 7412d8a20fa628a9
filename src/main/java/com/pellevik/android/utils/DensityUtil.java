package com.pellevik.android.utils;

import android.content.Context;

public class DensityUtil {

    /**
     * Converts dp to whole pixels for the context's screen density, rounded to the nearest pixel.
     * For example 10 dp at density 3.0 is 30 px.
     */
    public static int dip2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
