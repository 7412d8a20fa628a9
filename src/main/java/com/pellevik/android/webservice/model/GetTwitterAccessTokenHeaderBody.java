package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body {"token", "secret", "verifier"}: the OAuth request token and secret from the first
 * step and the verifier Twitter returned, for the backend to build the access-token header.
 */
public class GetTwitterAccessTokenHeaderBody {
  @SerializedName("token")
  public final String token;

  @SerializedName("secret")
  public final String secret;

  @SerializedName("verifier")
  public final String verifier;

  public GetTwitterAccessTokenHeaderBody(final String token, final String secret, final String verifier) {
    this.token = token;
    this.secret = secret;
    this.verifier = verifier;
  }
}
