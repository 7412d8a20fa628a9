package com.pellevik.android.onair;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

/**
 * The on-air status banner of OnAirChatVideoActivity: one line of text in the screen's status
 * bar view, which is hidden while there is nothing to say.
 * <ul>
 * <li>{@link #showNotification(TYPE)} shows the fan's state (backstage, live on air, private
 * call) and keeps it until {@link #hide()} or another state replaces it.</li>
 * <li>{@link #show(int)} shows a one-off notice for {@link #NOTICE_DURATION_MS}; then the current
 * state comes back, or the bar hides when there is none.</li>
 * </ul>
 */
public class Notification {

    private static final long NOTICE_DURATION_MS = 3000;

    /** The fan's states, each with its banner text. */
    public enum TYPE {
        BACKSTAGE("You are backstage"),
        BACKSTAGE_AUDIO_ONLY("You are backstage (audio only)"),
        LIVEONAIR_VIDEO("You are live on air"),
        LIVEONAIR_AUDIO("You are live on air (audio only)"),
        PRIVATE_CALL("You are in a private call with the producer");

        private final String text;

        TYPE(String text) {
            this.text = text;
        }
    }

    private final Context context;
    private final ViewGroup statusBar;
    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endNotice = this::showCurrentType;

    /** The state shown by showNotification, or null after hide(). */
    private TYPE currentType;

    /**
     * Adds the text view to statusBar and hides the bar.
     */
    public Notification(Context context, ViewGroup statusBar) {
        this.context = context;
        this.statusBar = statusBar;
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.argb(0xCC, 0, 0, 0));
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        statusBar.addView(textView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusBar.setVisibility(View.GONE);
    }

    /**
     * Shows the state's text until hide() or the next state.
     */
    public void showNotification(TYPE type) {
        currentType = type;
        handler.removeCallbacks(endNotice);
        showCurrentType();
    }

    /**
     * Shows the string for NOTICE_DURATION_MS, then goes back to the current state (or hides).
     */
    public void show(@StringRes int stringResId) {
        handler.removeCallbacks(endNotice);
        showText(context.getString(stringResId));
        handler.postDelayed(endNotice, NOTICE_DURATION_MS);
    }

    /**
     * Clears the state, drops any notice and hides the bar.
     */
    public void hide() {
        currentType = null;
        handler.removeCallbacks(endNotice);
        statusBar.setVisibility(View.GONE);
    }

    private void showCurrentType() {
        if (currentType == null) {
            statusBar.setVisibility(View.GONE);
        } else {
            showText(currentType.text);
        }
    }

    private void showText(String text) {
        textView.setText(text);
        statusBar.setVisibility(View.VISIBLE);
    }
}
