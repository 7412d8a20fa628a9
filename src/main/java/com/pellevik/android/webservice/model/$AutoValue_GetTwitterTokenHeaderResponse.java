/*
 * Value class behind GetTwitterTokenHeaderResponse: the constructor stores the single header
 * string, the accessor exposes it to Gson under the JSON key "header", and toString, equals and
 * hashCode depend on that string alone. Because equals goes through that.header(), it matches any
 * GetTwitterTokenHeaderResponse, not only this class.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the OAuth header the backend built. It is required: a null throws NullPointerException.
 */
abstract class $AutoValue_GetTwitterTokenHeaderResponse extends GetTwitterTokenHeaderResponse {

  private final String header;

  $AutoValue_GetTwitterTokenHeaderResponse(
      String header) {
    if (header == null) {
      throw new NullPointerException("Null header");
    }
    this.header = header;
  }

  @SerializedName("header")
  @Override
  public String header() {
    return header;
  }

  @Override
  public String toString() {
    return "GetTwitterTokenHeaderResponse{"
        + "header=" + header
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GetTwitterTokenHeaderResponse) {
      GetTwitterTokenHeaderResponse that = (GetTwitterTokenHeaderResponse) o;
      // header is never null after construction, so a null from that.header() just gives false.
      return (this.header.equals(that.header()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // For a header whose hashCode is 5, h becomes 1000003 ^ 5 = 1000006.
    h ^= this.header.hashCode();
    return h;
  }

}
