package com.pellevik.android.superchat.comment;

/**
 * Who wrote a chat message: the user's id, full name and avatar URL, under the keys id, name and
 * avatar. Sent inside RequestCreateComment and read back from Comment and ChatInfo.
 */
public class Sender {
    private String id;
    private String name;
    private String avatar;

    public Sender(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Leaves every field null; Gson fills them from the response.
     */
    public Sender() {}

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
