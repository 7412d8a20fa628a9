/*
 * Holds a tag as an int id, a required name and an optional image URL read from the JSON key
 * "img_url". Only a null name throws in the constructor. equals and hashCode treat a null imageUrl
 * as a value that matches only another null.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_TagResponse extends TagResponse {
  private final int id;
  private final String name;
  private final String imageUrl;

  $AutoValue_TagResponse(
      int id,
      String name,
      String imageUrl) {
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    // imageUrl is not checked, so imageUrl() may return null.
    this.imageUrl = imageUrl;
  }

  @SerializedName("id")
  @Override
  public int id() {
    return id;
  }

  @SerializedName("name")
  @Override
  public String name() {
    return name;
  }

  @SerializedName("img_url")
  @Override
  public String imageUrl() {
    return imageUrl;
  }

  @Override
  public String toString() {
    return "TagResponse{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "imageUrl=" + imageUrl
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TagResponse) {
      TagResponse that = (TagResponse) o;
      // id is compared with == as a primitive. name is compared directly because it is non-null,
      // and imageUrl uses a null-safe comparison.
      return (this.id == that.id())
           && (this.name.equals(that.name()))
           && (this.imageUrl == null ? that.imageUrl() == null : this.imageUrl.equals(that.imageUrl()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    // A null imageUrl contributes 0, matching the null handling in equals.
    h ^= (imageUrl == null) ? 0 : this.imageUrl.hashCode();
    return h;
  }

}
