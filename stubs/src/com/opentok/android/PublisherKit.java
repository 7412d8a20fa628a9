/*
 * Stand-in for OpenTok's PublisherKit: the served SDK runs only on a device's native libraries, so
 * the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Sends the camera (see {@link BaseVideoCapturer}) into a session once
 * {@link Session#publish(PublisherKit)} is called. Its listener hears of its stream being
 * created and destroyed, on the main looper.
 */
public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final String name;
    final int width;
    final int height;
    private final BaseVideoRenderer renderer;
    private final BaseVideoCapturer capturer;
    volatile boolean publishVideo = true;
    boolean publishAudio = true;
    PublisherListener listener;
    /** The session this publisher was last published into. */
    Session session;
    /** The stream while published, otherwise null. */
    Stream stream;
    private boolean captureBeforePause;

    PublisherKit(Context context, String name, BaseVideoRenderer renderer, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.renderer = renderer != null ? renderer : new ViewRenderer(context);
        this.capturer = new BaseVideoCapturer(this, width, height);
        capturer.init();
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    /** The session this publisher was last published into, or null before the first publish. */
    public Session getSession() {
        return session;
    }

    /** The stream while published, otherwise null. */
    public Stream getStream() {
        return stream;
    }

    /**
     * Switches video on or off. While published, the stream's subscribers hear of it through
     * their video listeners.
     */
    public void setPublishVideo(boolean publishVideo) {
        boolean changed = this.publishVideo != publishVideo;
        this.publishVideo = publishVideo;
        renderer.onVideoPropertiesChanged(publishVideo);
        if (changed && session != null && stream != null) {
            session.videoChanged(stream, publishVideo);
        }
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public View getView() {
        return renderer.getView();
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    /** Stops the camera while the screen is paused. */
    public void onPause() {
        captureBeforePause = capturer.isCaptureStarted();
        capturer.stopCapture();
        renderer.onPause();
    }

    /** Starts the camera again if it ran before {@link #onPause()}. */
    public void onResume() {
        if (captureBeforePause) {
            capturer.startCapture();
        }
        renderer.onResume();
    }

    /** Unpublishes (if published) and releases the camera. */
    public void destroy() {
        if (session != null && stream != null) {
            session.unpublish(this);
        }
        capturer.destroy();
    }
}
