/*
 * Stand-in for ExoPlayer 2's DefaultLoadControl: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

/** The default buffering policy; the stand-in player buffers nothing. */
public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl() {
    }
}
