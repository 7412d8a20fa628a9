/*
 * Stand-in for OpenTok's BaseVideoCapturer: the served SDK runs only on a device's native
 * libraries (and a camera), so the app builds against this plain class (written from the app's
 * callers).
 */
package com.opentok.android;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A publisher's camera. There is no camera here: while capture is started it hands a blank
 * (mid-grey) I420 frame of the publisher's resolution to the publisher's renderer every 100 ms,
 * from a background thread, as a camera thread would.
 */
public class BaseVideoCapturer {

    private static final long FRAME_INTERVAL_MS = 100;
    private static final ScheduledExecutorService CAMERA_THREAD =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "video-capturer");
                thread.setDaemon(true);
                return thread;
            });

    private final PublisherKit publisher;
    private final int width;
    private final int height;
    private ByteBuffer blankFrame;
    private ScheduledFuture<?> capture;
    /** The front camera's picture is mirrored; cycleCamera switches cameras. */
    boolean frontCamera = true;

    BaseVideoCapturer(PublisherKit publisher, int width, int height) {
        this.publisher = publisher;
        this.width = width;
        this.height = height;
    }

    /** Prepares the camera; call again after {@link #destroy()} before starting capture. */
    public synchronized void init() {
        if (blankFrame == null) {
            int size = width * height * 3 / 2;
            blankFrame = ByteBuffer.allocateDirect(size);
            for (int i = 0; i < size; i++) {
                blankFrame.put(i, (byte) 128);
            }
        }
    }

    /** Starts handing frames to the renderer; does nothing when already started. */
    public synchronized void startCapture() {
        if (capture != null) {
            return;
        }
        init();
        capture = CAMERA_THREAD.scheduleAtFixedRate(this::deliverFrame, 0, FRAME_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    public synchronized void stopCapture() {
        if (capture != null) {
            capture.cancel(false);
            capture = null;
        }
    }

    public synchronized boolean isCaptureStarted() {
        return capture != null;
    }

    /** Stops capture and frees the frame memory. */
    public synchronized void destroy() {
        stopCapture();
        blankFrame = null;
    }

    private void deliverFrame() {
        ByteBuffer buffer;
        boolean mirrored;
        synchronized (this) {
            if (capture == null || blankFrame == null) {
                return;
            }
            buffer = blankFrame.duplicate();
            mirrored = frontCamera;
        }
        BaseVideoRenderer renderer = publisher.getRenderer();
        if (renderer != null && publisher.publishVideo) {
            renderer.onFrame(new BaseVideoRenderer.Frame(buffer, width, height, mirrored));
        }
    }
}
