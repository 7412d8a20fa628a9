/*
 * Stand-in for OpenTok's SubscriberKit: the served SDK runs only on a device's native libraries,
 * so the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Receives one stream once {@link Session#subscribe(SubscriberKit)} is called. Its video
 * listener hears, on the main looper, of the first video data and of the publisher switching
 * video off and on.
 */
public class SubscriberKit {

    public interface VideoListener {
        /** The first video arrived (called once per subscription, when the stream has video). */
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final Stream stream;
    private final BaseVideoRenderer renderer;
    VideoListener videoListener;
    boolean subscribeToAudio = true;
    boolean videoDataReceived;

    SubscriberKit(Context context, Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer != null ? renderer : new ViewRenderer(context);
    }

    public Stream getStream() {
        return stream;
    }

    /** The view the video shows in (a GLSurfaceView unless the app gave a renderer). */
    public View getView() {
        return renderer.getView();
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }
}
