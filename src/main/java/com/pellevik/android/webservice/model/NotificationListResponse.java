/*
 * One page of the notification feed as read by Gson: the notifications on this page plus the
 * server-supplied paths for the next and previous pages.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class NotificationListResponse {
    public static TypeAdapter<NotificationListResponse> typeAdapter(Gson gson) {
        return new AutoValue_NotificationListResponse.GsonTypeAdapter(gson);
    }

    /**
     * Path of the following page, taken as sent in the "next" key.
     */
    @SerializedName("next") public abstract String nextPagePath();
    @SerializedName("prev") public abstract String previousPagePath();
    @SerializedName("notifications") public abstract List<NotificationResponse> notifications();
}
