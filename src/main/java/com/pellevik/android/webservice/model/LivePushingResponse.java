/*
 * Immutable model of a live-stream post as the web service returns it in JSON. Gson reads it
 * through the AutoValue-generated type adapter. Each abstract accessor is filled from the JSON key
 * named in its SerializedName annotation. The tags array is parsed element by element into
 * TagResponse values.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class LivePushingResponse {
    /**
     * Gson calls this factory to get the generated adapter. The Gson instance is handed on so that
     * nested values, such as the tag list, are read with the adapters registered on it.
     */
    public static TypeAdapter<LivePushingResponse> typeAdapter(Gson gson) {
        return new AutoValue_LivePushingResponse.GsonTypeAdapter(gson);
    }

    @SerializedName("id") public abstract String id();
    @SerializedName("poster_id") public abstract String posterId();
    @SerializedName("poster_name") public abstract String posterName();
    @SerializedName("date") public abstract String date();
    @SerializedName("poster_image_url") public abstract String posterAvatar();
    @SerializedName("comment_count") public abstract int commentCount();
    @SerializedName("share_count") public abstract int shareCount();
    @SerializedName("likes_count") public abstract int likesCount();
    @SerializedName("dislikes_count") public abstract int dislikeCount();
    @SerializedName("poster_score") public abstract int posterScore();
    @SerializedName("tags") public abstract List<TagResponse> tags();
    @SerializedName("public_url") public abstract String publicUrl();
    @SerializedName("video_stream_session_id") public abstract String sessionId();
    /**
     * Despite the accessor name, this holds the value of the archive id key.
     */
    @SerializedName("video_stream_archive_id") public abstract String archiveUrl();
    @SerializedName("photo_type") public abstract String photoType();
}
