/*
 * Pairs a section label with a list of channels. Both fields are public and mutable, and the list
 * is stored as given.
 */
package com.pellevik.android.onair.model;

import java.util.List;

public class OnAirChannelWrapper {

    public static final String LABEL_FEATURED = "FEATURED";
    /**
     * The exclamation mark in this label is the full-width character, not the ASCII one.
     */
    public static final String LABEL_LIVE = "LIVE！";

    public String label;
    public List<OnAirChannel> list;

    public OnAirChannelWrapper(String label, List<OnAirChannel> list) {
        this.label = label;
        this.list = list;
    }
}
