/*
 * Immutable AutoValue model of an on-air event read from JSON, with the same keys as
 * OnAirEvent3Response. Nested ad, start and end images are read as OnAirEventImageResponse. The
 * top message image is read as OnAirEventTopMessageImageResponse. The status string is mapped onto
 * the OnAirEventStatus enum. None of the reference properties is marked @Nullable, so AutoValue's
 * constructor rejects a null for any of them.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.onair.OnAirEventStatus;
import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@AutoValue
public abstract class OnAirEventResponse {
    public static TypeAdapter<OnAirEventResponse> typeAdapter(Gson gson) {
        return new AutoValue_OnAirEventResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract String id();
    @SerializedName("channelId") public abstract String channelId();
    /**
     * The "CDNUrl" key is exposed as archiveUrl.
     */
    @SerializedName("CDNUrl") public abstract String archiveUrl();
    @SerializedName("hostUrl") public abstract String hostUrl();
    @SerializedName("celebrityUrl") public abstract String celebrityUrl();
    @SerializedName("fanUrl") public abstract String fanUrl();
    @SerializedName("name") public abstract String name();
    @SerializedName("description") public abstract String description();
    @SerializedName("adminId") public abstract String adminId();
    /**
     * Kept as a raw string, like the two "enabled" flags, rather than a boolean.
     */
    @SerializedName("isFree") public abstract String isFree();
    @SerializedName("premiumEventPrice") public abstract int premiumEventPrice();
    /**
     * Both dates are decoded by the Date adapter of the Gson instance passed to typeAdapter, so
     * the accepted format follows that instance's configuration.
     */
    @SerializedName("dateTimeStart") public abstract Date dateTimeStart();
    @SerializedName("dateTimeEnd") public abstract Date dateTimeEnd();
    @SerializedName("enabledBottomBanner") public abstract String enabledBottomBanner();
    @SerializedName("enabledFullWidthForMedia") public abstract String enabledFullWidthForMedia();
    @SerializedName("topAdImage") public abstract OnAirEventImageResponse topAdImage();
    @SerializedName("bottomAdImage") public abstract OnAirEventImageResponse bottomAdImage();
    @SerializedName("startImage") public abstract OnAirEventImageResponse startImage();
    @SerializedName("endImage") public abstract OnAirEventImageResponse endImage();
    @SerializedName("chatChannelId") public abstract String chatChannelId();
    @SerializedName("status") public abstract OnAirEventStatus status();
    @SerializedName("topMessage") public abstract String topMessage();
    @SerializedName("topMessageUrl") public abstract String topMessageUrl();
    @SerializedName("createdAt") public abstract String createdAt();
    /**
     * Has a different type from the other image properties, although its JSON shape is the same
     * url and id pair.
     */
    @SerializedName("topMessageImage") public abstract OnAirEventTopMessageImageResponse topMessageImage();
    @SerializedName("showTopMessage") public abstract Boolean showTopMessage();
}
