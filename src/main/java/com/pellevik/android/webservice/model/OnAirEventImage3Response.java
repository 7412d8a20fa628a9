/*
 * Mutable url and id pair for an on-air event image, filled by Gson reflection.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

public class OnAirEventImage3Response {
    @SerializedName("url") public String url;
    @SerializedName("id") public String id;
}
