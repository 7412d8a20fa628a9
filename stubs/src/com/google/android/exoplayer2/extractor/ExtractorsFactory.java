/*
 * Stand-in for ExoPlayer 2's ExtractorsFactory: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.extractor;

/** Makes the container-format readers a media source uses. */
public interface ExtractorsFactory {
}
