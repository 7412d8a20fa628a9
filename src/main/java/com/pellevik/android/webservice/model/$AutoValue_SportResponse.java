/*
 * Holds a sport as an immutable value made of an int id, a required name and a required list of
 * GroupResponse. The constructor rejects a null name or groups with a NullPointerException, while
 * id, being primitive, needs no check. equals and hashCode both cover all three fields.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_SportResponse extends SportResponse {
  private final int id;
  private final String name;
  private final List<GroupResponse> groups;

  $AutoValue_SportResponse(
      int id,
      String name,
      List<GroupResponse> groups) {
    this.id = id;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (groups == null) {
      throw new NullPointerException("Null groups");
    }
    // The list reference is stored as given, so the caller and this object share it. Any later
    // change to that list also shows up in groups(), equals and hashCode.
    this.groups = groups;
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

  @SerializedName("groups")
  @Override
  public List<GroupResponse> groups() {
    return groups;
  }

  @Override
  public String toString() {
    return "SportResponse{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "groups=" + groups
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SportResponse) {
      SportResponse that = (SportResponse) o;
      // id is compared with ==. groups equality uses List.equals, so the same elements in a
      // different order do not match.
      return (this.id == that.id())
           && (this.name.equals(that.name()))
           && (this.groups.equals(that.groups()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The int id is XORed in as its own hash.
    h ^= this.id;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.groups.hashCode();
    return h;
  }

}
