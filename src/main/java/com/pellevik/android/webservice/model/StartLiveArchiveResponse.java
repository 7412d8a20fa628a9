/*
 * Response to starting a live archive. It holds only the archive id string from the
 * "stream_archive_id" key.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class StartLiveArchiveResponse {
    public static TypeAdapter<StartLiveArchiveResponse> typeAdapter(Gson gson) {
        return new AutoValue_StartLiveArchiveResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("stream_archive_id") public abstract String steamArchiveId();
}
