/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/** A playback failure; its cause is the error that stopped the media from opening. */
public final class ExoPlaybackException extends Exception {

    ExoPlaybackException(IOException cause) {
        super(cause.getMessage(), cause);
    }
}
