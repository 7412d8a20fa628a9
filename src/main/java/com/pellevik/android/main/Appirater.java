package com.pellevik.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pellevik.android.common.DebugUtil;

/**
 * Rate-the-app prompt. Each call to appLaunched counts one launch in SharedPreferences; once
 * there have been at least LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days have passed
 * since the first counted launch, a dialog offers Rate, Remind later and No thanks. After Rate or
 * No thanks the prompt never shows again; Remind later starts the count over.
 */
public class Appirater {

    private static final String PREFS_NAME = "appirater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

    static final int LAUNCHES_UNTIL_PROMPT = 10;
    static final int DAYS_UNTIL_PROMPT = 3;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private Appirater() {
    }

    /**
     * Counts this launch and shows the prompt when both thresholds are reached. Does nothing
     * when the user already rated or declined, or when the activity is finishing.
     */
    public static void appLaunched(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit()
                .putLong(KEY_LAUNCH_COUNT, launchCount)
                .putLong(KEY_FIRST_LAUNCH, firstLaunch)
                .apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DAY_MILLIS) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you mind taking a moment to rate it? "
                        + "Thanks for your support!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    openStorePage(activity);
                })
                .setNeutralButton("Remind me later", (dialog, which) ->
                        // The launch count and the day count both start again.
                        prefs.edit()
                                .putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                                .apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply())
                .show();
    }

    /**
     * Opens the store page of this app's package; a device without a store app only logs.
     */
    private static void openStorePage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugUtil.logError(e);
        }
    }
}
