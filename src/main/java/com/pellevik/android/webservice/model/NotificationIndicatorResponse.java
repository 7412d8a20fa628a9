/*
 * Gson reads the notification indicator into this immutable AutoValue model. The static convert
 * copies it into the app's mutable NotificationIndicator. Each field is copied one to one, except
 * a null type, which becomes NotificationType.UNKNOWN so the result always carries a type.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.notifications.NotificationIndicator;
import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class NotificationIndicatorResponse {
    public static TypeAdapter<NotificationIndicatorResponse> typeAdapter(Gson gson) {
        return new AutoValue_NotificationIndicatorResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract int id();
    @SerializedName("date") public abstract String date();
    @SerializedName("image_url") public abstract String imageUrl();
    @SerializedName("type") public abstract NotificationType type();
    @SerializedName("p1") public abstract String p1();
    @SerializedName("message") public abstract String message();
    @SerializedName("count") public abstract int count();
    @SerializedName("last_modified") public abstract String lastModified();

    /**
     * Creates a new NotificationIndicator on every call. It assigns the response's values
     * directly, so string fields refer to the same objects. Passing null throws a
     * NullPointerException on the first accessor call.
     */
    public static NotificationIndicator convert(NotificationIndicatorResponse notificationIndicatorResponse) {
        NotificationIndicator notificationIndicator = new NotificationIndicator();
        notificationIndicator.count = notificationIndicatorResponse.count();
        notificationIndicator.id = notificationIndicatorResponse.id();
        notificationIndicator.date = notificationIndicatorResponse.date();
        notificationIndicator.imageUrl = notificationIndicatorResponse.imageUrl();
        notificationIndicator.lastModified = notificationIndicatorResponse.lastModified();
        notificationIndicator.message = notificationIndicatorResponse.message();
        notificationIndicator.p1 = notificationIndicatorResponse.p1();

        // Gson maps the "type" string through the SerializedName values on NotificationType. A
        // null here is replaced by UNKNOWN, so later code can read type.action and type.imageId
        // without a null check.
        NotificationType type = notificationIndicatorResponse.type();
        if (type == null) {
            type = NotificationType.UNKNOWN;
        }
        notificationIndicator.type = type;
        return notificationIndicator;
    }
}
