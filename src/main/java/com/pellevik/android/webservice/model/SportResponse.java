/*
 * One sport as read from JSON: its numeric id, its name and the groups under it, each parsed as
 * GroupResponse.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class SportResponse {
    public static TypeAdapter<SportResponse> typeAdapter(Gson gson) {
        return new AutoValue_SportResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract int id();
    @SerializedName("name") public abstract String name();
    @SerializedName("groups") public abstract List<GroupResponse> groups();
}
