/*
 * Stand-in for ExoPlayer 2's HttpDataSource: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.upstream;

/** A data source that reads over HTTP; opening fails on a response other than 2xx. */
public interface HttpDataSource extends DataSource {

    /** Makes HTTP data sources. */
    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
