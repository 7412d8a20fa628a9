/*
 * Request body whose single callback value is serialized under the callback key.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

public class GetTwitterRequestTokenHeaderBody {
  @SerializedName("callback")
  public final String callback;
  
  public GetTwitterRequestTokenHeaderBody(final String callback) {
    this.callback = callback;
  }
}
