/*
 * Lists the kinds of feed that Feed builds and maps to server paths and name strings.
 */
package com.pellevik.android.feed;

public enum FeedType {
    SAMPLE,
    POPULAR,
    TEAM,
    TEAM_FOLLOWING,
    USER,
    ALL_GROUPS,
    PROFILE,
    PHOTOS_BY_PROFILE,
    POSTS_BY_ALLEGIANCE_AND_USER,
    PHOTOS_BY_ALLEGIANCE_AND_USER
}
