package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST .../api/v1/event_logs: a line for the event's log, such as a fan joining the line
 * or the session reconnecting. timestamp is in epoch milliseconds.
 */
public class CreateEventLogBody {
    @SerializedName("event_id") public final String eventId;
    @SerializedName("timestamp") public final long timestamp;
    @SerializedName("type") public final int type;
    @SerializedName("text") public final String text;

    public CreateEventLogBody(String eventId, long timestamp, int type, String text) {
        this.eventId = eventId;
        this.timestamp = timestamp;
        this.type = type;
        this.text = text;
    }
}
