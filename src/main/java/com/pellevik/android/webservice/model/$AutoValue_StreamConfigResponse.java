/*
 * Holds a stream configuration as three required strings: token, sessionId and apiKey. They are
 * read from the JSON keys "token", "sessionid" and "api_key". The constructor checks them in that
 * order, so when several are null the message names the first one. equals and hashCode cover all
 * three.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_StreamConfigResponse extends StreamConfigResponse {
  private final String token;
  private final String sessionId;
  private final String apiKey;

  $AutoValue_StreamConfigResponse(
      String token,
      String sessionId,
      String apiKey) {
    if (token == null) {
      throw new NullPointerException("Null token");
    }
    this.token = token;
    if (sessionId == null) {
      throw new NullPointerException("Null sessionId");
    }
    this.sessionId = sessionId;
    if (apiKey == null) {
      throw new NullPointerException("Null apiKey");
    }
    this.apiKey = apiKey;
  }

  @SerializedName("token")
  @Override
  public String token() {
    return token;
  }

  /**
   * The JSON key is all lowercase "sessionid", unlike the method name, so both must be kept in
   * step.
   */
  @SerializedName("sessionid")
  @Override
  public String sessionId() {
    return sessionId;
  }

  @SerializedName("api_key")
  @Override
  public String apiKey() {
    return apiKey;
  }

  @Override
  public String toString() {
    // Prints all three values in full, apiKey included.
    return "StreamConfigResponse{"
        + "token=" + token + ", "
        + "sessionId=" + sessionId + ", "
        + "apiKey=" + apiKey
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StreamConfigResponse) {
      StreamConfigResponse that = (StreamConfigResponse) o;
      // Equal only when token, sessionId and apiKey all match. No null checks are needed because
      // the constructor forbids nulls.
      return (this.token.equals(that.token()))
           && (this.sessionId.equals(that.sessionId()))
           && (this.apiKey.equals(that.apiKey()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes the three string hashes in field order, each step multiplying by 1000003 and then
    // XORing, with int overflow wrapping.
    int h = 1;
    h *= 1000003;
    h ^= this.token.hashCode();
    h *= 1000003;
    h ^= this.sessionId.hashCode();
    h *= 1000003;
    h ^= this.apiKey.hashCode();
    return h;
  }

}
