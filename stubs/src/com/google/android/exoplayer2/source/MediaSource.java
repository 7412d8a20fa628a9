/*
 * Stand-in for ExoPlayer 2's MediaSource: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

/** Media a player can prepare. */
public interface MediaSource {

    /**
     * Opens the media once to check that it can be read. Called by the player off the main
     * thread.
     *
     * @throws IOException when the media cannot be opened
     */
    void open() throws IOException;
}
