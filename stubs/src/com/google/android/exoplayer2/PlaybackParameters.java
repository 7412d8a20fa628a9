/*
 * Stand-in for ExoPlayer 2's PlaybackParameters: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

/** Playback speed and pitch; the stand-in player always plays at normal speed and reports none. */
public class PlaybackParameters {
}
