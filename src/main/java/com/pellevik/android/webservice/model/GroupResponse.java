package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A group of teams inside a sport (see SportResponse.groups()). Its id is an int; name is required.
 */
@AutoValue
public abstract class GroupResponse {
    public static TypeAdapter<GroupResponse> typeAdapter(Gson gson) {
        return new AutoValue_GroupResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract int id();
    @SerializedName("name") public abstract String name();
    @SerializedName("teams") public abstract List<TeamResponse> teams();
}
