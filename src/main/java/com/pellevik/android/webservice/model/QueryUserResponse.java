/*
 * Result of a user query as read by Gson: a list of UserResponse values under the "users" key.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class QueryUserResponse {
    public static TypeAdapter<QueryUserResponse> typeAdapter(Gson gson) {
        return new AutoValue_QueryUserResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("users") public abstract List<UserResponse> users();
}
