/*
 * Static screen measurements read from the main activity's resources and window manager on first
 * use and cached in static fields. getWidth fills width, height without the status bar, and both
 * halves at once; the other getters call it while their value is still 0. MainActivity.getInstance
 * must return a live activity whenever a value is first needed.
 */
package com.pellevik.android.common;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.pellevik.android.MainActivity;

public class ScreenUtil {
    /**
     * A value of -1 marks density as not yet read.
     */
    private static float density = -1.0F;
    private static int width;
    private static int height;
    private static int halfWidth;
    private static int halfHeight;

    public static int dotsToPixels(int dots) {
        if(density == -1.0F) {
            DisplayMetrics displayMetrics = MainActivity.getInstance().getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }

        // Adding 0.5 rounds to nearest: 10 at density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
        return (int)((float)dots * density + 0.5F);
    }

    public static int pixelsToDots(int pixels) {
        if(density == -1.0F) {
            DisplayMetrics displayMetrics = MainActivity.getInstance().getResources().getDisplayMetrics();
            density = displayMetrics.density;
        }

        // Subtracts 0.5, divides and truncates: 26 at density 2.625 gives 25.5 / 2.625 = 9.71, so
        // 9.
        return (int)(((float)pixels - 0.5F) / density);
    }

    public static int getWidth() {
        if (width == 0) {
            Display display = MainActivity.getInstance().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y - getStatusBarHeight();

            // The int cast binds before the division, so this is integer halving: 1079 gives 539.
            halfWidth = (int) (float) width / 2;
            halfHeight = (int) (float) height / 2;
        }

        return width;
    }

    public static int getHeight() {
        if (height == 0) {
            getWidth();
        }

        return height;
    }

    public static int getHalfWidth() {
        if (halfWidth == 0) {
            getWidth();
        }

        return halfWidth;
    }

    public static int getHalfHeight() {
        if (halfHeight == 0) {
            getWidth();
        }

        return halfHeight;
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status bar height dimension by name; 0 is returned when it is not
        // found.
        int resourceId = MainActivity.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = MainActivity.getInstance().getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }
}
