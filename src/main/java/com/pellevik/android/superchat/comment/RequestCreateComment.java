package com.pellevik.android.superchat.comment;

/**
 * Body of POST /api/v1/comments: the text, the event id as channel_id, the sender, sent_time in
 * epoch seconds and meta_data (empty for a plain message, product and order for a super chat).
 */
public class RequestCreateComment {
    private String text;
    private String channel_id;
    private Sender sender;
    private long sent_time;
    private SimpleMetaData meta_data;

    public void setText(String text) {
        this.text = text;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setSent_time(long sent_time) {
        this.sent_time = sent_time;
    }

    public void setMeta_data(SimpleMetaData meta_data) {
        this.meta_data = meta_data;
    }
}
