/*
 * Immutable holder for a single non-null token string, compared and hashed on that string alone.
 */
package com.pellevik.android.onair.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_EventTokenResponse extends EventTokenResponse {

  private final String token;

  $AutoValue_EventTokenResponse(
      String token) {
    if (token == null) {
      throw new NullPointerException("Null token");
    }
    this.token = token;
  }

  @Override @SerializedName("token")
  public String token() {
    return token;
  }

  @Override
  public String toString() {
    return "EventTokenResponse{"
        + "token=" + token
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof EventTokenResponse) {
      EventTokenResponse that = (EventTokenResponse) o;
      return (this.token.equals(that.token()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Example: for token "a" (hash 97), h becomes 1 * 1000003 = 1000003, and 1000003 ^ 97 =
    // 999970.
    int h = 1;
    h *= 1000003;
    h ^= token.hashCode();
    return h;
  }

}
