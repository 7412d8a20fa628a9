/*
 * Abstract single-token response. Its typeAdapter returns the generated adapter, which reads and
 * writes the "token" key.
 */
package com.pellevik.android.onair.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

public abstract class EventTokenResponse {

    @SerializedName("token")
    public abstract String token();


    public static TypeAdapter<EventTokenResponse> typeAdapter(Gson gson) {
        return new AutoValue_EventTokenResponse.GsonTypeAdapter(gson);
    }
}
