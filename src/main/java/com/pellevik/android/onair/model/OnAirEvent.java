/*
 * Mutable, flat event model built from either of two web-service response shapes. Both convert
 * methods map the same fields, reduce each image object to its url string, and leave a field at
 * its default when the source is null. equals matches on id and channelId ignoring case. hashCode
 * uses only id, folded so that ids equal ignoring case hash alike.
 */
package com.pellevik.android.onair.model;

import com.pellevik.android.onair.OnAirEventStatus;
import com.pellevik.android.webservice.model.OnAirEvent3Response;
import com.pellevik.android.webservice.model.OnAirEventResponse;

import java.util.Date;

public class OnAirEvent {

    public String id;
    public String adminId;
    public String name;
    public String fanUrl;
    public String hostUrl;
    public String celebrityUrl;
    public OnAirEventStatus status;
    /**
     * Null when the source response has no start date; the same holds for dateTimeEnd.
     */
    public Date dateTimeStart;
    public Date dateTimeEnd;
    public String createdAt;
    public String isFree;
    public String enabledFullWidthForMedia;
    public String enabledBottomBanner;
    public String channelId;
    public String startImage;
    public String endImage;
    public String topAdImage;
    public String bottomAdImage;
    public String description;
    public String chatChannelId;
    public String archiveUrl;
    public String topMessage;
    public String topMessageUrl;
    public String topMessageImage;
    /**
     * Stays false when the source flag is absent.
     */
    public boolean showTopMessage;
    public boolean supportSuperChat;
    public int premiumEventPrice;

    /**
     * Reads the response through accessor methods and copies each value into a new event.
     */
    public static OnAirEvent convert(OnAirEventResponse response) {
        OnAirEvent event = new OnAirEvent();
        event.id = response.id();
        event.adminId = response.adminId();
        event.name = response.name();
        event.fanUrl = response.fanUrl();
        event.hostUrl = response.hostUrl();
        event.celebrityUrl = response.celebrityUrl();
        event.status = response.status();
        if (response.dateTimeStart() != null) { event.dateTimeStart = response.dateTimeStart();}
        if (response.dateTimeEnd() != null) {event.dateTimeEnd = response.dateTimeEnd();}
        event.createdAt = response.createdAt();
        event.isFree = response.isFree();
        event.enabledFullWidthForMedia = response.enabledFullWidthForMedia();
        event.enabledBottomBanner = response.enabledBottomBanner();
        event.channelId = response.channelId();
        event.premiumEventPrice = response.premiumEventPrice();
        // Only the image url is kept, so the image is null when the response has none, and
        // likewise for the other images.
        if (response.startImage() != null) {event.startImage = response.startImage().url();}
        if (response.endImage() != null) {event.endImage = response.endImage().url();}
        if (response.topAdImage() != null) {event.topAdImage = response.topAdImage().url();}
        if (response.bottomAdImage() != null) {event.bottomAdImage = response.bottomAdImage().url();}
        if (response.description() != null) {event.description = response.description();}
        if (response.chatChannelId() != null) {event.chatChannelId = response.chatChannelId();}
        if (response.archiveUrl() != null) {event.archiveUrl = response.archiveUrl();}
        // The guard avoids unboxing a null Boolean into this primitive, which would throw and
        // abort the whole conversion.
        if (response.showTopMessage() != null) {event.showTopMessage = response.showTopMessage();}
        // Copied without a check, so these two fields may be null.
        event.topMessage = response.topMessage();
        event.topMessageUrl = response.topMessageUrl();
        if (response.topMessageImage() != null) {event.topMessageImage = response.topMessageImage().url();}
        return event;
    }

    /**
     * Same mapping as the accessor-based convert, but it reads public fields. premiumEventPrice is
     * copied earlier here, which does not change the result.
     */
    public static OnAirEvent convert(OnAirEvent3Response response) {
        OnAirEvent event = new OnAirEvent();
        event.id = response.id;
        event.adminId = response.adminId;
        event.name = response.name;
        event.fanUrl = response.fanUrl;
        event.hostUrl = response.hostUrl;
        event.celebrityUrl = response.celebrityUrl;
        event.status = response.status;
        event.premiumEventPrice = response.premiumEventPrice;
        if (response.dateTimeStart != null) { event.dateTimeStart = response.dateTimeStart;}
        if (response.dateTimeEnd != null) {event.dateTimeEnd = response.dateTimeEnd;}
        event.createdAt = response.createdAt;
        event.isFree = response.isFree;
        event.enabledFullWidthForMedia = response.enabledFullWidthForMedia;
        event.enabledBottomBanner = response.enabledBottomBanner;
        event.channelId = response.channelId;
        if (response.startImage != null) {event.startImage = response.startImage.url;}
        if (response.endImage != null) {event.endImage = response.endImage.url;}
        if (response.topAdImage != null) {event.topAdImage = response.topAdImage.url;}
        if (response.bottomAdImage != null) {event.bottomAdImage = response.bottomAdImage.url;}
        if (response.description != null) {event.description = response.description;}
        if (response.chatChannelId != null) {event.chatChannelId = response.chatChannelId;}
        if (response.archiveUrl != null) {event.archiveUrl = response.archiveUrl;}
        // The same unboxing guard as in the other convert, so a missing flag leaves false.
        if (response.showTopMessage != null) {event.showTopMessage = response.showTopMessage;}
        event.topMessage = response.topMessage;
        event.topMessageUrl = response.topMessageUrl;
        if (response.topMessageImage != null) {event.topMessageImage = response.topMessageImage.url;}
        return event;
    }

    @Override
    public int hashCode() {
        // Each char goes through upper case and then lower case before hashing, the same folding
        // equalsIgnoreCase applies. Ids that are equal ignoring case therefore hash alike: "Ab"
        // and "ab" both give 31*97 + 98 = 3105. channelId is left out, which still agrees with
        // equals. A null id throws here.
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Matches id and channelId ignoring case. The && skips the channelId comparison when the
        // ids differ; a null channelId on this object still throws when the ids match.
        if (obj instanceof OnAirEvent) {
            return id.equalsIgnoreCase(((OnAirEvent) obj).id)
                    && channelId.equalsIgnoreCase(((OnAirEvent) obj).channelId);
        }
        // Objects that are not OnAirEvent are never equal to an event.
        return false;
    }
}
