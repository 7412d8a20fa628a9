/*
 * Holds one user role, read from the JSON field "userType".
 */
package com.pellevik.android.onair.model;

import com.google.gson.annotations.SerializedName;

public class EventStreamData {

    @SerializedName("userType")
    public EventUserType userType;

}
