/*
 * Immutable url and id pair for an on-air event's top message image. Gson reads it through the
 * AutoValue-generated adapter that typeAdapter returns.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class OnAirEventTopMessageImageResponse {
    public static TypeAdapter<OnAirEventTopMessageImageResponse> typeAdapter(Gson gson) {
        return new AutoValue_OnAirEventTopMessageImageResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("url") public abstract String url();
    @SerializedName("id") public abstract String id();
}
