/*
 * Holds an immutable pair of a last-modified string and a list of tag responses, and gives value
 * semantics over them. The accessors carry SerializedName keys last_modified and tags. equals
 * accepts any TagsListResponse and compares through its accessors. hashCode mixes the same two
 * fields, so equal values hash alike.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_TagsListResponse extends TagsListResponse {

  private final String lastModifiedTime;
  private final List<TagResponse> tags;

  $AutoValue_TagsListResponse(
      String lastModifiedTime,
      List<TagResponse> tags) {
    // Both values must be non-null. The checks run in field order, so a null lastModifiedTime is
    // reported before tags is examined.
    if (lastModifiedTime == null) {
      throw new NullPointerException("Null lastModifiedTime");
    }
    this.lastModifiedTime = lastModifiedTime;
    if (tags == null) {
      throw new NullPointerException("Null tags");
    }
    this.tags = tags;
  }

  @SerializedName(value = "last_modified")
  @Override
  public String lastModifiedTime() {
    return lastModifiedTime;
  }

  @SerializedName(value = "tags")
  @Override
  public List<TagResponse> tags() {
    return tags;
  }

  @Override
  public String toString() {
    return "TagsListResponse{"
         + "lastModifiedTime=" + lastModifiedTime + ", "
         + "tags=" + tags
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TagsListResponse) {
      TagsListResponse that = (TagsListResponse) o;
      return (this.lastModifiedTime.equals(that.lastModifiedTime()))
           && (this.tags.equals(that.tags()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1000003;
    h ^= this.lastModifiedTime.hashCode();
    h *= 1000003;
    h ^= this.tags.hashCode();
    return h;
  }

}
