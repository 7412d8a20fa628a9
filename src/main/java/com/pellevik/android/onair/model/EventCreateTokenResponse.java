/*
 * Abstract contract for the token-creation response. The accessor annotations give the JSON names,
 * with the last accessor bound to "sessionId". typeAdapter hands Gson the generated adapter, which
 * reads every instance as AutoValue_EventCreateTokenResponse.
 */
package com.pellevik.android.onair.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

public abstract class EventCreateTokenResponse {

    @SerializedName("apiKey")
    public abstract String apiKey();

    @SerializedName("stageToken")
    public abstract String stageToken();

    @SerializedName("stageSessionId")
    public abstract String stageSessionId();

    @SerializedName("backstageToken")
    public abstract String backstageToken();

    @SerializedName("sessionId")
    public abstract String backstageSessionId();


    public static TypeAdapter<EventCreateTokenResponse> typeAdapter(Gson gson) {
        return new AutoValue_EventCreateTokenResponse.GsonTypeAdapter(gson);
    }
}
