/*
 * Immutable AutoValue model of one notification as Gson reads it from JSON. The static convert
 * turns it into the app's mutable Notification. Along the way it parses the date string and
 * substitutes NotificationType.UNKNOWN for a null type.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.webservice.Notification;
import com.pellevik.android.webservice.core.CoreObject;
import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class NotificationResponse {
    public static TypeAdapter<NotificationResponse> typeAdapter(Gson gson) {
        return new AutoValue_NotificationResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract int id();
    @SerializedName("date") public abstract String date();
    @SerializedName("image_url") public abstract String imageUrl();
    @SerializedName("type") public abstract NotificationType notificationType();
    @SerializedName("p1") public abstract String p1();
    @SerializedName("score") public abstract int score();
    @SerializedName("message") public abstract String message();
    @SerializedName("viewed") public abstract boolean viewed();

    /**
     * Builds a fresh Notification and copies the fields over. The one real transformation is the
     * date, which CoreObject.parseDate turns from the raw string into the Notification's date
     * value.
     */
    public static Notification convert(NotificationResponse notificationResponse) {
        Notification notification = new Notification();

        notification.id = notificationResponse.id();
        notification.message = notificationResponse.message();
        notification.imageUrl = notificationResponse.imageUrl();
        notification.viewed = notificationResponse.viewed();
        notification.score = notificationResponse.score();
        notification.date = CoreObject.parseDate(notificationResponse.date());
        notification.p1 = notificationResponse.p1();

        // A null notification type is stored as UNKNOWN, so the Notification's type field is never
        // null.
        if (notificationResponse.notificationType() == null) {
            notification.type = NotificationType.UNKNOWN;
        } else {
            notification.type = notificationResponse.notificationType();
        }

        return notification;
    }
}
