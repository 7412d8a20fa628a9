/*
 * Stand-in for ExoPlayer 2's Player: no served ExoPlayer version has the API the app calls
 * (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so
 * the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/** A media player: its states, its listener, and the calls every player takes. */
public interface Player {

    /** Nothing prepared, or preparing failed. */
    int STATE_IDLE = 1;
    /** Preparing: the media is being opened. */
    int STATE_BUFFERING = 2;
    /** Prepared: the media can be played. */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    /**
     * Hears of the player's changes, on the main looper. Every method does nothing unless
     * overridden.
     */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups,
                                     TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        /** Called when the play-when-ready flag or the state (STATE_*) changes. */
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        /** Called when the prepared media cannot be opened; the player is then STATE_IDLE. */
        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onSeekProcessed() {
        }
    }

    void addListener(EventListener listener);

    /** Whether playback runs as soon as the player is STATE_READY. */
    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** Moves the playback position to {@code positionMs}. */
    void seekTo(long positionMs);

    /** The playback position, in milliseconds. */
    long getCurrentPosition();

    /** Releases the player; it takes no further calls and calls no listener. */
    void release();
}
