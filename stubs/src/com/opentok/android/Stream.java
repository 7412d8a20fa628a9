/*
 * Stand-in for OpenTok's Stream: the served SDK runs only on a device's native libraries, so the
 * app builds against this plain class (written from the app's callers).
 */
package com.opentok.android;

import java.util.UUID;

/** A publisher's media stream in a session. Two streams are equal when their ids are. */
public class Stream {

    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    private final String streamId = UUID.randomUUID().toString();
    private final Connection connection;
    private final String name;
    private final int videoWidth;
    private final int videoHeight;
    volatile boolean hasVideo;

    Stream(Connection connection, String name, boolean hasVideo, int videoWidth, int videoHeight) {
        this.connection = connection;
        this.name = name;
        this.hasVideo = hasVideo;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public String getStreamId() {
        return streamId;
    }

    /** The connection of the client that publishes this stream. */
    public Connection getConnection() {
        return connection;
    }

    public String getName() {
        return name;
    }

    /** Whether the publisher currently sends video. */
    public boolean hasVideo() {
        return hasVideo;
    }

    public StreamVideoType getStreamVideoType() {
        return StreamVideoType.StreamVideoTypeCamera;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stream && ((Stream) o).streamId.equals(streamId);
    }

    @Override
    public int hashCode() {
        return streamId.hashCode();
    }
}
