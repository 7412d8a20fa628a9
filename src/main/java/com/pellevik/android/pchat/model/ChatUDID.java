/*
 * Holds one PubNub UUID string, set through the one-argument constructor or the setter.
 */
package com.pellevik.android.pchat.model;

public class ChatUDID {
    private String pubnub_uuid;

    public ChatUDID(String pubnub_uuid) {
        this.pubnub_uuid = pubnub_uuid;
    }

    public ChatUDID() {}

    public String getPubnub_uuid() { return pubnub_uuid; }

    public void setPubnub_uuid(String pubnub_uuid) { this.pubnub_uuid = pubnub_uuid; }
}
