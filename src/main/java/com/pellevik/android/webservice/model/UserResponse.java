/*
 * Immutable AutoValue model of a user read by Gson. Headline and image url may be absent or null;
 * every other reference property must be present.
 */
package com.pellevik.android.webservice.model;

import android.support.annotation.Nullable;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class UserResponse {
    @SerializedName("id") public abstract String id();
    @SerializedName("name") public abstract String name();
    @SerializedName("headline") @Nullable public abstract String headerLine();
    @SerializedName("score") public abstract int score();
    @SerializedName("type") public abstract UserType type();
    @SerializedName("image_url") @Nullable public abstract String imageUrl();

    public static TypeAdapter<UserResponse> typeAdapter(Gson gson) {
        // nullSafe makes a JSON null user read as null, and a null value write as JSON null,
        // instead of passing through the generated adapter.
        return new AutoValue_UserResponse.GsonTypeAdapter(gson).nullSafe();
    }
}
