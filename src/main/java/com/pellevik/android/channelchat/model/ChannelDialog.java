/*
 * Holds one channel conversation row: its id, display name, avatar source, last message text, that
 * message's send time and an unread count, each readable and replaceable through getters and
 * setters with no checks. ChannelDialogAdapter reads the time as milliseconds when it has 13
 * digits and as seconds otherwise, and shows the unread bubble only when the badge is above zero.
 */
package com.pellevik.android.channelchat.model;

public class ChannelDialog {

    private String id;

    private String name;

    private String avatar;

    private String last_message;

    private long last_message_sent_time;

    private int badge;


    public ChannelDialog(String id, String name, String avatar, String last_message, long last_message_sent_time, int badge) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.last_message = last_message;
        this.last_message_sent_time = last_message_sent_time;
        this.badge = badge;
    }

    /**
     * Leaves the strings null and the time and badge at zero until the setters fill them.
     */
    public ChannelDialog(){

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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getLast_message() {
        return last_message;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public long getLast_message_sent_time() {
        return last_message_sent_time;
    }

    public void setLast_message_sent_time(long last_message_sent_time) {
        this.last_message_sent_time = last_message_sent_time;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
