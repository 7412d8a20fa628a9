/*
 * A Gson request body that serializes the two given strings under the JSON keys fanUrl and
 * adminId.
 */
package com.pellevik.android.onair;

import com.google.gson.annotations.SerializedName;

public class CreateAuthTokenBody {

    public CreateAuthTokenBody (
            String fanUrlin,
            String adminIdin
    ) {
        this.fanUrl = fanUrlin;
        this.adminId = adminIdin;
    }

    @SerializedName("fanUrl")
    public final String fanUrl;

    @SerializedName("adminId")
    public final String adminId;

}
