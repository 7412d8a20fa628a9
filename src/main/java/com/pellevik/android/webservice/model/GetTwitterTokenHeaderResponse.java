/*
 * Describes a JSON reply whose only content is a header string.
 */
package com.pellevik.android.webservice.model;

import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class GetTwitterTokenHeaderResponse {
  /**
   * Returns the nested Gson adapter of the concrete subclass so it can be registered with Gson.
   */
  public static TypeAdapter<GetTwitterTokenHeaderResponse> typeAdapter(final Gson gson) {
    return new AutoValue_GetTwitterTokenHeaderResponse.GsonTypeAdapter(gson);
  }

  @SerializedName("header")
  public abstract String header();
}
