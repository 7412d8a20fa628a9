/*
 * Request body sent to publish a live stream post. It carries the message, the stream session id,
 * two sharing flags, and lists of tags and user tags.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PublishLiveBody {
    @SerializedName("message") public String contentMessage;
    @SerializedName("video_stream_session_id") public String streamSessionId;
    @SerializedName("useFacebook") public boolean useFacebook;
    @SerializedName("useTwitter") public boolean useTwitter;
    @SerializedName("tags") public List<PostTagsBody> tags;
    /**
     * Serialized under "utags", with the same id and name shape as the plain tags.
     */
    @SerializedName("utags") public List<PostTagsBody> userTags;
}
