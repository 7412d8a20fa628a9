/*
 * Stand-in for OpenTok's BaseVideoRenderer: the served SDK runs only on a device's native
 * libraries, so the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

/**
 * A video renderer: receives decoded frames through {@link #onFrame(Frame)} and shows them in
 * the view returned by {@link #getView()}.
 */
public abstract class BaseVideoRenderer {

    /** Style key: how the video is scaled in its view. */
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    /** Scale value: the video fills the view, cropping what overflows. */
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";
    /** Scale value: the whole video fits inside the view, with bars if needed. */
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";

    public BaseVideoRenderer() {
    }

    /** One video frame in I420 layout (Y plane, then U, then V). */
    public static class Frame {
        protected ByteBuffer buffer;
        protected int width;
        protected int height;
        protected boolean mirroredX;

        public Frame() {
        }

        public Frame(ByteBuffer buffer, int width, int height, boolean mirroredX) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.mirroredX = mirroredX;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public boolean isMirroredX() {
            return mirroredX;
        }

        /** Releases the frame; the stand-in holds no native memory. */
        public void recycle() {
        }
    }

    /** Called with each decoded frame. */
    public abstract void onFrame(Frame frame);

    /** Sets a style, e.g. {@link #STYLE_VIDEO_SCALE} to {@link #STYLE_VIDEO_FILL}. */
    public abstract void setStyle(String key, String value);

    /** Called when the video is switched on or off. */
    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    /** The view the video is drawn in. */
    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();
}
