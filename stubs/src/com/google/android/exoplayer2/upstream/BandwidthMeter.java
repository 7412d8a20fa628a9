/*
 * Stand-in for ExoPlayer 2's BandwidthMeter: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.upstream;

/** Estimates the network bandwidth. */
public interface BandwidthMeter {
}
