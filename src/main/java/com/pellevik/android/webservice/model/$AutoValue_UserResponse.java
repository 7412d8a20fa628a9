/*
 * Holds one user entry as an immutable value with image URL, headline, id, name, type and score.
 * Only id and name are required non-null; the rest may be null, and score is a plain int. The
 * accessors are annotated with their JSON keys, with headerLine mapped to headline. equals and
 * hashCode cover all six fields, treat null optionals as equal to null and hash them as 0.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_UserResponse extends UserResponse {

  private final String imageUrl;
  private final String headerLine;
  private final String id;
  private final String name;
  private final UserType type;
  private final int score;

  $AutoValue_UserResponse(
      String imageUrl,
      String headerLine,
      String id,
      String name,
      UserType type,
      int score) {
    this.imageUrl = imageUrl;
    this.headerLine = headerLine;
    // Null checks cover only id and name, so a missing image, headline or type passes through as
    // null.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    // type has no null check, so callers of type() must handle null.
    this.type = type;
    this.score = score;
  }

  @SerializedName(value = "image_url")
  @Override
  public String imageUrl() {
    return imageUrl;
  }

  @SerializedName(value = "headline")
  @Override
  public String headerLine() {
    return headerLine;
  }

  @SerializedName(value = "id")
  @Override
  public String id() {
    return id;
  }

  @SerializedName(value = "name")
  @Override
  public String name() {
    return name;
  }

  @SerializedName(value = "type")
  @Override
  public UserType type() {
    return type;
  }

  @SerializedName(value = "score")
  @Override
  public int score() {
    return score;
  }

  @Override
  public String toString() {
    return "UserResponse{"
         + "imageUrl=" + imageUrl + ", "
         + "headerLine=" + headerLine + ", "
         + "id=" + id + ", "
         + "name=" + name + ", "
         + "type=" + type + ", "
         + "score=" + score
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UserResponse) {
      UserResponse that = (UserResponse) o;
      // Accepts any UserResponse and compares through its accessors; score is compared with ==
      // because it is primitive.
      return (this.imageUrl == null ? that.imageUrl() == null : this.imageUrl.equals(that.imageUrl()))
           && (this.headerLine == null ? that.headerLine() == null : this.headerLine.equals(that.headerLine()))
           && (this.id.equals(that.id()))
           && (this.name.equals(that.name()))
           && (this.type == null ? that.type() == null : this.type.equals(that.type()))
           && (this.score == that.score());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1000003;
    h ^= (imageUrl == null) ? 0 : this.imageUrl.hashCode();
    h *= 1000003;
    h ^= (headerLine == null) ? 0 : this.headerLine.hashCode();
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= (type == null) ? 0 : this.type.hashCode();
    h *= 1000003;
    // score is mixed in as its raw int value rather than through a hash call.
    h ^= this.score;
    return h;
  }

}
