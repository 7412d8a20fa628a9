/*
 * Stand-in for ExoPlayer 2's DataSource: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** Reads media data from a URI. */
public interface DataSource {

    /** Makes data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Opens the URI.
     *
     * @return the length of the data, or -1 when unknown
     * @throws IOException when the URI cannot be opened
     */
    long open(Uri uri) throws IOException;

    /** Closes what {@link #open(Uri)} opened; safe to call when nothing is open. */
    void close() throws IOException;
}
