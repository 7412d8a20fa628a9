package com.pellevik.android.notifications.module;

/**
 * The "extra_data" JSON of a push: type ("new_private_chat" for a private chat message), and for
 * a chat the sender's name and user id.
 */
public class ExtraChatData {
    private String type;
    private String username;
    private String peer_user_id;

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getPeer_user_id() {
        return peer_user_id;
    }
}
