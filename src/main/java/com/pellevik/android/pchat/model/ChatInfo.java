package com.pellevik.android.pchat.model;

import com.pellevik.android.superchat.comment.Sender;

/**
 * One private chat message from the comments service (GET/POST /api/v1/private_chat).
 * message_id grows with each new message and is the paging cursor; sent_time is in epoch seconds;
 * from_user_id is the writer's user id.
 */
public class ChatInfo {
    private long message_id;
    private String from_user_id;
    private Sender sender;
    private String text;
    private long sent_time;

    public long getMessage_id() {
        return message_id;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public Sender getSender() {
        return sender;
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
}
