/*
 * Tag catalogue as read by Gson: the list of tags plus the server's last-modified string, kept
 * unparsed.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class TagsListResponse {
    public static TypeAdapter<TagsListResponse> typeAdapter(Gson gson) {
        return new AutoValue_TagsListResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("last_modified") public abstract String lastModifiedTime();
    @SerializedName("tags") public abstract List<TagResponse> tags();
}
