/*
 * Request body carrying a token and a secret, serialized under the keys token and secret; both are
 * fixed at construction.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

public class LinkSocialAccountBody {
  @SerializedName("token")
  public final String token;

  @SerializedName("secret")
  public final String secret;

  public LinkSocialAccountBody(final String token, final String secret) {
    this.token = token;
    this.secret = secret;
  }
}
