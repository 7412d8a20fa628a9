/*
 * Stand-in for OpenTok's Publisher: the served SDK runs only on a device's native libraries, so
 * the app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import android.content.Context;

/** A camera publisher, built with {@link Builder}. */
public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution {
        LOW(352, 288),
        MEDIUM(640, 480),
        HIGH(1280, 720);

        final int width;
        final int height;

        CameraCaptureResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum CameraCaptureFrameRate {
        FPS_1,
        FPS_7,
        FPS_15,
        FPS_30
    }

    public static class Builder {
        private final Context context;
        private String name;
        private CameraCaptureResolution resolution = CameraCaptureResolution.MEDIUM;
        private BaseVideoRenderer renderer;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stream name subscribers see. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        /** Accepted; the stand-in's camera always runs at 10 frames a second. */
        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            return this;
        }

        /** The renderer that shows the camera; without one a plain view renderer is used. */
        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, renderer, resolution);
        }
    }

    private Publisher(Context context, String name, BaseVideoRenderer renderer,
                      CameraCaptureResolution resolution) {
        super(context, name, renderer, resolution.width, resolution.height);
    }

    /** Starts the camera so its view shows before anything is published. */
    public void startPreview() {
        getCapturer().startCapture();
    }

    /** Switches between the front (mirrored) and back camera. */
    public void cycleCamera() {
        getCapturer().frontCamera = !getCapturer().frontCamera;
    }
}
