/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayerView: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The view a player shows in: a FrameLayout holding, centred, the content frame (an
 * {@link AspectRatioFrameLayout}) the video would be drawn in. The stand-in player draws nothing.
 */
public final class SimpleExoPlayerView extends FrameLayout {

    /** Where the video goes; sized by the resize mode. */
    private final AspectRatioFrameLayout contentFrame;
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contentFrame = new AspectRatioFrameLayout(context);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Sets the player whose video this view shows (null to detach). */
    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    /** Sets one of AspectRatioFrameLayout's RESIZE_MODE_* constants on the content frame. */
    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }
}
