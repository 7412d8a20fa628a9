/*
 * Describes one page of a user's blocked, followed and follower lists as read from JSON, with the
 * path to the next page held under the next key.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@AutoValue
public abstract class CrewResponse {

  /**
   * Hands out the nested Gson adapter of the concrete subclass.
   */
  public static TypeAdapter<CrewResponse> typeAdapter(final Gson gson) {
    return new AutoValue_CrewResponse.GsonTypeAdapter(gson);
  }

  @SerializedName("blocked")
  public abstract List<UserResponse> blocked();

  @SerializedName("followed")
  public abstract List<UserResponse> followed();

  @SerializedName("followers")
  public abstract List<UserResponse> followers();

  @SerializedName("next")
  public abstract String nextPagePath();
}
