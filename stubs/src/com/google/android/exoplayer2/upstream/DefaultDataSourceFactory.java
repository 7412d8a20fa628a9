/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory: no served ExoPlayer version has the API the
 * app calls (ExoPlayerFactory, SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory
 * ...), so the app builds against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes data sources that read http and https URIs through an HTTP data source, and any other
 * URI (file, content, android.resource, or a plain path) through the local storage.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;
    private final DataSource.Factory httpFactory;

    /** HTTP is read with a plain connection that sends the given user agent. */
    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
        this.httpFactory = null;
    }

    /** HTTP is read through the given factory's data sources. */
    public DefaultDataSourceFactory(Context context, TransferListener listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.context = context.getApplicationContext();
        this.userAgent = null;
        this.httpFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource();
    }

    private final class DefaultDataSource implements DataSource {
        private DataSource httpSource;
        private InputStream localStream;
        private HttpURLConnection connection;

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                if (httpFactory != null) {
                    httpSource = httpFactory.createDataSource();
                    return httpSource.open(uri);
                }
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                if (userAgent != null) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                return connection.getContentLengthLong();
            }
            if (scheme == null) {
                File file = new File(uri.getPath());
                if (!file.canRead()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return file.length();
            }
            localStream = context.getContentResolver().openInputStream(uri);
            if (localStream == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            if (httpSource != null) {
                httpSource.close();
                httpSource = null;
            }
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (localStream != null) {
                localStream.close();
                localStream = null;
            }
        }
    }
}
