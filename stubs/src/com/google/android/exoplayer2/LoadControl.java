/*
 * Stand-in for ExoPlayer 2's LoadControl: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

/** Decides how much media to buffer. */
public interface LoadControl {
}
