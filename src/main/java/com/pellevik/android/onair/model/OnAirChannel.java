package com.pellevik.android.onair.model;

import com.pellevik.android.webservice.model.OnAirEventImage3Response;

/**
 * An On Air channel, read by Gson from GET .../api/channel (a map of id to channel) and by field
 * name from the Firebase "channels" node. isLive is worked out on the device from the channel's
 * events. Natural order is by title, ignoring case, then by id; channels without a title come
 * last.
 */
public class OnAirChannel implements Comparable<OnAirChannel> {
    private String id;
    public String title;
    private String description;
    private OnAirEventImage3Response logoImage;
    private Boolean isLive;

    public OnAirChannel() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public OnAirEventImage3Response getLogoImage() {
        return logoImage;
    }

    public void setLogoImage(OnAirEventImage3Response logoImage) {
        this.logoImage = logoImage;
    }

    /**
     * False while the live state is unknown.
     */
    public boolean isIsLive() {
        return isLive != null && isLive;
    }

    public void setIsLive(Boolean isLive) {
        this.isLive = isLive;
    }

    @Override
    public int compareTo(OnAirChannel other) {
        int byTitle = compareNullsLast(title, other.title);
        return byTitle != 0 ? byTitle : compareNullsLast(id, other.id);
    }

    private static int compareNullsLast(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        int ignoringCase = a.compareToIgnoreCase(b);
        return ignoringCase != 0 ? ignoringCase : a.compareTo(b);
    }
}
