/*
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory: no served ExoPlayer version has the API the
 * app calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.extractor;

/** The default container-format readers; the stand-in media source does not parse media. */
public final class DefaultExtractorsFactory implements ExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
