package com.pellevik.android.onair.model;

/**
 * This user's record under activeBroadcasts/<adminId>/<fanUrl>/activeFans/<uid> in Firebase,
 * stored by field name. The app writes who it is (name, the publisher's streamId and a snapshot
 * of its video) and its state; the producer flips inPrivateCall, and the app reads it back.
 */
public class ActiveFan {
    private String id;
    private String name;
    private String snapshot;
    private String streamId;
    private boolean onStage;
    private boolean isBackstage;
    private boolean inPrivateCall;
    private boolean isVideoEnabled;

    /**
     * For Firebase.
     */
    public ActiveFan() {}

    public ActiveFan(String id) {
        this.id = id;
    }

    /**
     * Back to a fresh record: only the id stays, the rest is cleared and every flag is false.
     */
    public void setDefaults() {
        name = null;
        snapshot = null;
        streamId = null;
        onStage = false;
        isBackstage = false;
        inPrivateCall = false;
        isVideoEnabled = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The publisher's video frame as CustomVideoRenderer.getSnapshot() gives it.
     */
    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public boolean isOnStage() {
        return onStage;
    }

    public void setOnStage(boolean onStage) {
        this.onStage = onStage;
    }

    public boolean getIsBackstage() {
        return isBackstage;
    }

    public void setIsBackstage(boolean isBackstage) {
        this.isBackstage = isBackstage;
    }

    public boolean isInPrivateCall() {
        return inPrivateCall;
    }

    public void setInPrivateCall(boolean inPrivateCall) {
        this.inPrivateCall = inPrivateCall;
    }

    public boolean getIsVideoEnabled() {
        return isVideoEnabled;
    }

    public void setIsVideoEnabled(boolean isVideoEnabled) {
        this.isVideoEnabled = isVideoEnabled;
    }
}
