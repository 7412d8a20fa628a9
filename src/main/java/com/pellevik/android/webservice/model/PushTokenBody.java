/*
 * Request body that registers a push token. The token comes from the constructor, the type is
 * always "android" and the uuid is the device id from AppSettings.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.AppSettings;
import com.google.gson.annotations.SerializedName;

public class PushTokenBody {
    @SerializedName("push_token") public final String pushToken;
    @SerializedName("type") public final String deviceType = "android";
    /**
     * Read once when the body is constructed, so a later change to the device id is not picked up.
     */
    @SerializedName("uuid") public String uuid = AppSettings.getInstance().deviceId;

    public PushTokenBody(String pushToken) {
        this.pushToken = pushToken;
    }
}
