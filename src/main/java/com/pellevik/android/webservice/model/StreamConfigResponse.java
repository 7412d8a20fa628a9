/*
 * Stream session configuration as read from JSON: an api key, a session id and a token, each kept
 * as the raw string the server sends.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class StreamConfigResponse {
    public static TypeAdapter<StreamConfigResponse> typeAdapter(Gson gson) {
        return new AutoValue_StreamConfigResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("api_key") public abstract String apiKey();
    @SerializedName("sessionid") public abstract String sessionId();
    @SerializedName("token") public abstract String token();
}
