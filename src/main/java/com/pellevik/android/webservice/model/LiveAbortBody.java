/*
 * Mutable request body whose public fields are serialized under snake_case keys that differ from
 * their names, such as viewersCount under subscriber_count and archiveId under stream_archive_id.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

public class LiveAbortBody {

  @SerializedName("subscriber_count")
  public int viewersCount;

  @SerializedName("stream_duration")
  public long durationInSeconds;

  @SerializedName("stream_archive_id")
  public String archiveId;

  @SerializedName("karma_upvotes")
  public int upvoteCount;

  @SerializedName("karma_downvotes")
  public int downvoteCount;
}
