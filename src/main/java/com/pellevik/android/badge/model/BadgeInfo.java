package com.pellevik.android.badge.model;

/**
 * Answer of GET /api/v1/users/badge on the comments service: {"badge": n}, the count of unread
 * chat messages shown on the feed's chat button.
 */
public class BadgeInfo {
    private int badge;

    public int getBadge() {
        return badge;
    }
}
