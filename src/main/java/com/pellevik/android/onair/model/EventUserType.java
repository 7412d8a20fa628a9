/*
 * User roles for an event, each mapped through SerializedName to the string Gson reads and writes.
 */
package com.pellevik.android.onair.model;

import com.google.gson.annotations.SerializedName;

public enum EventUserType {
    @SerializedName("host") HOST,
    @SerializedName("celebrity") CELEBRITY,
    @SerializedName("fan") FAN,
    @SerializedName("producer") PRODUCER,
    @SerializedName("backstageFan") BACKSTAGE_FAN
}
