/*
 * Stand-in for ExoPlayer 2's OkHttp extension (OkHttpDataSourceFactory; the extension is not
 * served at all): no served ExoPlayer version has the API the app calls (ExoPlayerFactory,
 * SimpleExoPlayerView, ExtractorMediaSource, OkHttpDataSourceFactory ...), so the app builds
 * against these plain classes (written from the app's callers).
 */
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Makes HTTP data sources that read through the given OkHttp client. */
public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {

    private final OkHttpClient client;
    private final String userAgent;

    /** Every request sends the given user agent; the transfer listener may be null. */
    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent,
                                   TransferListener listener) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new OkHttpDataSource();
    }

    private final class OkHttpDataSource implements HttpDataSource {
        private Response response;

        @Override
        public long open(Uri uri) throws IOException {
            Request.Builder request = new Request.Builder().url(uri.toString());
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            response = client.newCall(request.build()).execute();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + uri);
            }
            return response.body() != null ? response.body().contentLength() : -1;
        }

        @Override
        public void close() {
            if (response != null) {
                response.close();
                response = null;
            }
        }
    }
}
