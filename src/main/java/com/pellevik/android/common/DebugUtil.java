/*
 * Routes app logging to android.util.Log at info, warning and error level, using the shared TAG
 * unless a tag is passed.
 */
package com.pellevik.android.common;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log that default to the "pellevik" tag.
 */
public class DebugUtil
{
    public static final String TAG = "pellevik";

    public static void log(String message)
    {
        log(TAG, message);
    }

    public static void log(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void logError(Throwable throwable)
    {
        logError(TAG, throwable);
    }

    public static void logError(String message, Throwable throwable)
    {
        // The first argument is the log text, not a tag; the entry is always written under TAG.
        Log.e(TAG, message, throwable);
    }

    public static void logw(String tag, String message)
    {
        // Concatenating with "" turns a null message into the text "null".
        Log.w(tag, "" + message);
    }

    public static void logw(String message)
    {
        logw(TAG, "" + message);
    }
}
