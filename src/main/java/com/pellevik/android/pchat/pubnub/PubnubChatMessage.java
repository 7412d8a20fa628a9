/*
 * Plain data holder pairing an event name with a peer user id, with a no-argument constructor and
 * getters and setters for both fields.
 */
package com.pellevik.android.pchat.pubnub;

public class PubnubChatMessage {
    private String event_name;
    private String peer_user_id;

    public PubnubChatMessage(String event_name, String peer_user_id) {
        this.event_name = event_name;
        this.peer_user_id = peer_user_id;
    }

    public PubnubChatMessage() {
    }

    public String getEvent_name() {
        return event_name;
    }

    public void setEvent_name(String event_name) {
        this.event_name = event_name;
    }

    public String getPeer_user_id() {
        return peer_user_id;
    }

    public void setPeer_user_id(String peer_user_id) {
        this.peer_user_id = peer_user_id;
    }
}
