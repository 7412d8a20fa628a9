/*
 * Request body carrying a single user id under the "userId" key.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

public class UserIdBody {
    @SerializedName("userId") public final String userId;

    public UserIdBody(String userId) {
        this.userId = userId;
    }
}
