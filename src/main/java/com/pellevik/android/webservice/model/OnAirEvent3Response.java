/*
 * Plain mutable form of an on-air event, filled by Gson through reflection on its public fields.
 * It uses the same JSON keys as OnAirEventResponse, with OnAirEventImage3Response for all five
 * image fields. Keys missing from the JSON leave fields at Java defaults: null for objects and 0
 * for premiumEventPrice.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.onair.OnAirEventStatus;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OnAirEvent3Response {
    @SerializedName("id") public String id;
    @SerializedName("channelId") public String channelId;
    /**
     * The "CDNUrl" key is stored in archiveUrl.
     */
    @SerializedName("CDNUrl") public String archiveUrl;
    @SerializedName("hostUrl") public String hostUrl;
    @SerializedName("celebrityUrl") public String celebrityUrl;
    @SerializedName("fanUrl") public String fanUrl;
    @SerializedName("name") public String name;
    @SerializedName("description") public String description;
    @SerializedName("adminId") public String adminId;
    /**
     * Kept as the string the server sends, not parsed to a boolean. The same applies to the two
     * "enabled" fields.
     */
    @SerializedName("isFree") public String isFree;
    @SerializedName("premiumEventPrice") public int premiumEventPrice;
    /**
     * Decoded by the Date adapter of the Gson instance in use, so the accepted format depends on
     * how that instance was built.
     */
    @SerializedName("dateTimeStart") public Date dateTimeStart;
    @SerializedName("dateTimeEnd") public Date dateTimeEnd;
    @SerializedName("enabledBottomBanner") public String enabledBottomBanner;
    @SerializedName("enabledFullWidthForMedia") public String enabledFullWidthForMedia;
    @SerializedName("topAdImage") public OnAirEventImage3Response topAdImage;
    @SerializedName("bottomAdImage") public OnAirEventImage3Response bottomAdImage;
    @SerializedName("startImage") public OnAirEventImage3Response startImage;
    @SerializedName("endImage") public OnAirEventImage3Response endImage;
    @SerializedName("chatChannelId") public String chatChannelId;
    @SerializedName("status") public OnAirEventStatus status;
    @SerializedName("topMessage") public String topMessage;
    @SerializedName("topMessageUrl") public String topMessageUrl;
    @SerializedName("createdAt") public String createdAt;
    @SerializedName("topMessageImage") public OnAirEventImage3Response topMessageImage;
    /**
     * Boxed Boolean, so an absent key stays null rather than becoming false.
     */
    @SerializedName("showTopMessage") public Boolean showTopMessage;
}
