/*
 * Stand-in for ExoPlayer 2's TrackGroupArray: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.source;

/** The tracks of the prepared media; the stand-in player reports none. */
public final class TrackGroupArray {
}
