/*
 * Immutable url and id pair for an on-air event image. Gson reads it through the
 * AutoValue-generated adapter that typeAdapter returns.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class OnAirEventImageResponse {
    public static TypeAdapter<OnAirEventImageResponse> typeAdapter(Gson gson) {
        return new AutoValue_OnAirEventImageResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("url") public abstract String url();
    @SerializedName("id") public abstract String id();
}
