/*
 * Bundles three user lists (followed, followers and blocked) with the path of the next page, read
 * from the JSON keys followed, followers, blocked and next. No argument is checked, so any of the
 * four values can be null. equals and hashCode treat two nulls as equal and give a null field a
 * hash contribution of 0.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_CrewResponse extends CrewResponse {

  private final List<UserResponse> followed;
  private final List<UserResponse> followers;
  private final List<UserResponse> blocked;
  private final String nextPagePath;

  $AutoValue_CrewResponse(
      List<UserResponse> followed,
      List<UserResponse> followers,
      List<UserResponse> blocked,
      String nextPagePath) {
    // The lists are stored by reference, so later changes to a caller's list show through this
    // object and change its hash.
    this.followed = followed;
    this.followers = followers;
    this.blocked = blocked;
    this.nextPagePath = nextPagePath;
  }

  @SerializedName("followed")
  @Override
  public List<UserResponse> followed() {
    return followed;
  }

  @SerializedName("followers")
  @Override
  public List<UserResponse> followers() {
    return followers;
  }

  @SerializedName("blocked")
  @Override
  public List<UserResponse> blocked() {
    return blocked;
  }

  @SerializedName("next")
  @Override
  public String nextPagePath() {
    return nextPagePath;
  }

  @Override
  public String toString() {
    return "CrewResponse{"
        + "followed=" + followed + ", "
        + "followers=" + followers + ", "
        + "blocked=" + blocked + ", "
        + "nextPagePath=" + nextPagePath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof CrewResponse) {
      CrewResponse that = (CrewResponse) o;
      // Each field is compared null-safely: null matches only null, and otherwise List.equals
      // compares the elements pairwise in order.
      return (this.followed == null ? that.followed() == null : this.followed.equals(that.followed()))
          && (this.followers == null ? that.followers() == null : this.followers.equals(that.followers()))
          && (this.blocked == null ? that.blocked() == null : this.blocked.equals(that.blocked()))
          && (this.nextPagePath == null ? that.nextPagePath() == null : this.nextPagePath.equals(that.nextPagePath()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // Each step multiplies by 1000003 before mixing in the next field, so the same values placed
    // in a different field order hash differently. A null field mixes in 0.
    h ^= (followed == null) ? 0 : this.followed.hashCode();
    h *= 1000003;
    h ^= (followers == null) ? 0 : this.followers.hashCode();
    h *= 1000003;
    h ^= (blocked == null) ? 0 : this.blocked.hashCode();
    h *= 1000003;
    h ^= (nextPagePath == null) ? 0 : this.nextPagePath.hashCode();
    return h;
  }

}
