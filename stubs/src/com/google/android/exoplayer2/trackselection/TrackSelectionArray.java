/*
 * Stand-in for ExoPlayer 2's TrackSelectionArray: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.trackselection;

/** The selected tracks; the stand-in player reports none. */
public final class TrackSelectionArray {
}
