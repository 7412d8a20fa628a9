/*
 * Request body for sending a new private chat message: the text, the send time, and the
 * recipient's user id, plus two untyped extra fields. PrivateChatActivity builds it with the
 * no-argument constructor and setters; the full constructor sets all five fields at once.
 */
package com.pellevik.android.pchat.model;

public class ChatNewRequest {
    private String text;
    /**
     * Holds seconds, as PrivateChatActivity divides the current millisecond time by 1000.
     */
    private long sent_time;
    private String to_user_id;
    /**
     * The activity never sets meta_dta or custom_data, so both stay null for messages sent from
     * there.
     */
    private Object meta_dta;
    private Object custom_data;

    public ChatNewRequest(String text, long sent_time, String to_user_id, Object meta_dta, Object custom_data) {
        this.text = text;
        this.sent_time = sent_time;
        this.to_user_id = to_user_id;
        this.meta_dta = meta_dta;
        this.custom_data = custom_data;
    }

    public ChatNewRequest() {}

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getSent_time() {
        return sent_time;
    }

    public void setSent_time(long sent_time) {
        this.sent_time = sent_time;
    }

    public String getTo_user_id() { return to_user_id; }

    public void setTo_user_id(String to_user_id) { this.to_user_id = to_user_id; }

    public Object getMeta_dta() {
        return meta_dta;
    }

    public void setMeta_dta(Object meta_dta) {
        this.meta_dta = meta_dta;
    }

    public Object getCustom_data() {
        return custom_data;
    }

    public void setCustom_data(Object custom_data) {
        this.custom_data = custom_data;
    }
}
