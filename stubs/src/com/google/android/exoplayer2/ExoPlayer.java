/*
 * Stand-in for ExoPlayer 2's ExoPlayer: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/** A player that plays a {@link MediaSource}. */
public interface ExoPlayer extends Player {

    /** Prepares the media source from its start. */
    void prepare(MediaSource mediaSource);

    /**
     * Prepares the media source; {@code resetPosition} starts from the beginning,
     * {@code resetState} clears the player's other state.
     */
    void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState);
}
