package com.pellevik.android.onair.model;

import java.util.Map;

/**
 * The broadcast node activeBroadcasts/<adminId>/<fanUrl> in Firebase, read by field name: the fans
 * in it by uid, its status ("live", "closed", ...), and whether an HLS stream (hlsUrl) serves the
 * viewers beyond the interactive limit.
 */
public class ActiveBroadcast {
    private Map<String, ActiveFan> activeFans;
    private String status;
    private boolean hlsEnabled;
    private String hlsUrl;

    /**
     * For Firebase.
     */
    public ActiveBroadcast() {}

    /**
     * Null when no fan is in.
     */
    public Map<String, ActiveFan> getActiveFans() {
        return activeFans;
    }

    public void setActiveFans(Map<String, ActiveFan> activeFans) {
        this.activeFans = activeFans;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isHlsEnabled() {
        return hlsEnabled;
    }

    public void setHlsEnabled(boolean hlsEnabled) {
        this.hlsEnabled = hlsEnabled;
    }

    public String getHlsUrl() {
        return hlsUrl;
    }

    public void setHlsUrl(String hlsUrl) {
        this.hlsUrl = hlsUrl;
    }
}
