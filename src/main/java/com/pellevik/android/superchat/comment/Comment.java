package com.pellevik.android.superchat.comment;

/**
 * One event chat message from the comments service (GET/POST /api/v1/comments,
 * /api/v1/comments/{id}, /api/v1/comments/superchats). message_id grows with each new message and
 * is the paging cursor; sent_time is in epoch seconds; user_id is the writer's user id.
 */
public class Comment {
    private long message_id;
    private String channel_id;
    private String user_id;
    private String text;
    private long sent_time;
    private Sender sender;
    private MetaData4Comment meta_data;

    public long getMessage_id() {
        return message_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getText() {
        return text;
    }

    /**
     * Seconds since the epoch.
     */
    public long getSent_time() {
        return sent_time;
    }

    public Sender getSender() {
        return sender;
    }

    /**
     * Null when the server sent no meta_data.
     */
    public MetaData4Comment getMeta_data() {
        return meta_data;
    }
}
