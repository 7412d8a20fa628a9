/*
 * Stand-in for ExoPlayer 2's DefaultBandwidthMeter: no served ExoPlayer version has the API the
 * app calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.upstream;

/** A bandwidth meter that is also the data sources' transfer listener; it measures nothing. */
public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public DefaultBandwidthMeter() {
    }
}
