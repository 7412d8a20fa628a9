/*
 * Stand-in for ExoPlayer 2's ExtractorMediaSource: no served ExoPlayer version has the API the app
 * calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/**
 * A media file at a URI, read through a data source. Opening fails when the URI is null or empty
 * or when the data source cannot open it; the event listener (if given with a handler) then hears
 * onLoadError on that handler.
 */
public final class ExtractorMediaSource implements MediaSource {

    /** Hears of load errors. */
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                ExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void open() throws IOException {
        try {
            if (uri == null || uri.toString().isEmpty()) {
                throw new IOException("No media URI");
            }
            DataSource dataSource = dataSourceFactory.createDataSource();
            try {
                dataSource.open(uri);
            } finally {
                dataSource.close();
            }
        } catch (final IOException e) {
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onLoadError(e));
            }
            throw e;
        }
    }
}
