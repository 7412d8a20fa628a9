/*
 * Holds a group's int id, its name and its list of teams, and refuses a null name or team list at
 * construction. Equality and hashing cover all three values, with the team list compared element
 * by element in order.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_GroupResponse extends GroupResponse {

  private final int id;
  private final String name;
  private final List<TeamResponse> teams;

  $AutoValue_GroupResponse(
      int id,
      String name,
      List<TeamResponse> teams) {
    this.id = id;
    // The id is a primitive and needs no check, but name and teams are dereferenced unguarded in
    // equals and hashCode, so they must be non-null here.
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (teams == null) {
      throw new NullPointerException("Null teams");
    }
    this.teams = teams;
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

  @SerializedName("teams")
  @Override
  public List<TeamResponse> teams() {
    return teams;
  }

  @Override
  public String toString() {
    return "GroupResponse{"
        + "id=" + id + ", "
        + "name=" + name + ", "
        + "teams=" + teams
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof GroupResponse) {
      GroupResponse that = (GroupResponse) o;
      return (this.id == that.id())
          && (this.name.equals(that.name()))
          && (this.teams.equals(that.teams()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // The int id is XOR-ed in directly after the multiply. For example, starting from h = 1, h
    // becomes 1000003 ^ id.
    h ^= this.id;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.teams.hashCode();
    return h;
  }

}
