/*
 * Holds a top-message image as an immutable id and URL pair, both required. The constructor throws
 * a NullPointerException naming the first null argument. equals, hashCode and toString all use
 * both fields, and the JSON keys are "id" and "url".
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_OnAirEventTopMessageImageResponse extends OnAirEventTopMessageImageResponse {
  private final String id;
  private final String url;

  $AutoValue_OnAirEventTopMessageImageResponse(
      String id,
      String url) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (url == null) {
      throw new NullPointerException("Null url");
    }
    this.url = url;
  }

  @SerializedName("id")
  @Override
  public String id() {
    return id;
  }

  @SerializedName("url")
  @Override
  public String url() {
    return url;
  }

  @Override
  public String toString() {
    return "OnAirEventTopMessageImageResponse{"
        + "id=" + id + ", "
        + "url=" + url
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OnAirEventTopMessageImageResponse) {
      OnAirEventTopMessageImageResponse that = (OnAirEventTopMessageImageResponse) o;
      // Matches any OnAirEventTopMessageImageResponse whose id and url are equal, read through its
      // accessors.
      return (this.id.equals(that.id()))
           && (this.url.equals(that.url()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Computed as ((1 * 1000003) ^ id hash) * 1000003 ^ url hash, with int overflow wrapping.
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.url.hashCode();
    return h;
  }

}
