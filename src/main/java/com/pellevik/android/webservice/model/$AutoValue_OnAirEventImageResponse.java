/*
 * Holds an image's string id and URL, both required and read from the JSON keys id and url. equals
 * and hashCode use exactly these two values.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_OnAirEventImageResponse extends OnAirEventImageResponse {

  private final String id;
  private final String url;

  $AutoValue_OnAirEventImageResponse(
      String id,
      String url) {
    // Both checks run before their assignments, so a null id fails before url is examined.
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
    return "OnAirEventImageResponse{"
        + "id=" + id + ", "
        + "url=" + url
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OnAirEventImageResponse) {
      OnAirEventImageResponse that = (OnAirEventImageResponse) o;
      // Both fields are known non-null from the constructor, so they are compared with equals
      // directly, with no null branch.
      return (this.id.equals(that.id()))
          && (this.url.equals(that.url()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is ((1 * 1000003) ^ id.hashCode()) * 1000003 ^ url.hashCode(). Because id and url
    // are mixed in at different multiply steps, their order matters.
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.url.hashCode();
    return h;
  }

}
