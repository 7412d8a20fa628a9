/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player. prepare() moves it to STATE_BUFFERING, opens the media source once on a background
 * thread, then moves it to STATE_READY, or, when the source cannot be opened (no URI, or the
 * data source fails), calls onPlayerError and moves it to STATE_IDLE. Listeners are called on the
 * main looper. No picture or sound is produced, so the position moves only by seekTo, and back to
 * the start when prepare resets it.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    /** Counts prepare and release calls, so that a stale preparation result is dropped. */
    private int generation;
    private boolean released;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (released) {
            return;
        }
        if (resetPosition) {
            positionMs = 0;
        }
        final int preparation = ++generation;
        setState(STATE_BUFFERING);
        new Thread(() -> {
            IOException failure = null;
            try {
                mediaSource.open();
            } catch (IOException e) {
                failure = e;
            }
            final IOException error = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (released || preparation != generation) {
                    return;
                }
                if (error == null) {
                    setState(STATE_READY);
                } else {
                    ExoPlaybackException exception = new ExoPlaybackException(error);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(exception);
                    }
                    setState(STATE_IDLE);
                }
            });
        }, "exoplayer-prepare").start();
    }

    @Override
    public void release() {
        released = true;
        generation++;
        listeners.clear();
    }

    private void setState(int state) {
        playbackState = state;
        notifyState();
    }

    /** Posts the current flag and state to the listeners. */
    private void notifyState() {
        final boolean ready = playWhenReady;
        final int state = playbackState;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (released) {
                return;
            }
            for (EventListener listener : listeners) {
                listener.onPlayerStateChanged(ready, state);
            }
        });
    }
}
