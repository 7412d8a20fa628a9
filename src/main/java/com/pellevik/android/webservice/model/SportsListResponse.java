/*
 * Sports catalogue as read by Gson: the list of sports plus the server's last-modified string,
 * kept unparsed.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class SportsListResponse {
    public static TypeAdapter<SportsListResponse> typeAdapter(Gson gson) {
        return new AutoValue_SportsListResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("sports") public abstract List<SportResponse> sports();
    @SerializedName("last_modified") public abstract String lastModified();
}
