/*
 * Stand-in for ExoPlayer 2's AdaptiveTrackSelection: no served ExoPlayer version has the API the
 * app calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Picks the video quality from the measured bandwidth. */
public final class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        /** The bandwidth meter may be null. */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
