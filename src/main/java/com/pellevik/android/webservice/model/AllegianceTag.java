package com.pellevik.android.webservice.model;

/**
 * A team tag as the tag rows show it: tag id, name and logo URL. Built on the device from a
 * followed team; the leaderboard entry uses id -1.
 */
public class AllegianceTag {
    public final int id;
    public final String name;
    public final String imageUrl;

    public AllegianceTag(int id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }
}
