package com.pellevik.android.onair.model;

/**
 * Data of the producer's "videoOnOff" ({"video": "on"|...}) and "muteAudio" ({"mute": "on"|...})
 * signals. Only the exact value "on" counts.
 */
public class EventSignalData {
    public String video;
    public String mute;
}
