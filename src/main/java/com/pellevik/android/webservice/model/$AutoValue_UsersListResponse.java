/*
 * Groups five lists of user responses into one immutable value: global brands, team users, tag
 * brands, tag users and users. Every list is required non-null, so an absent group must be
 * supplied as an empty list. Each accessor is annotated with its snake_case JSON key. equals and
 * hashCode compare and mix the five lists in the same order, relying on List equality and hashing,
 * which depend on element order.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_UsersListResponse extends UsersListResponse {

  private final List<UserResponse> globalBrands;
  private final List<UserResponse> teamUsers;
  private final List<UserResponse> tagBrands;
  private final List<UserResponse> tagUsers;
  private final List<UserResponse> users;

  $AutoValue_UsersListResponse(
      List<UserResponse> globalBrands,
      List<UserResponse> teamUsers,
      List<UserResponse> tagBrands,
      List<UserResponse> tagUsers,
      List<UserResponse> users) {
    // Checks run in parameter order and stop at the first null, so the exception message names the
    // earliest missing list.
    if (globalBrands == null) {
      throw new NullPointerException("Null globalBrands");
    }
    this.globalBrands = globalBrands;
    if (teamUsers == null) {
      throw new NullPointerException("Null teamUsers");
    }
    this.teamUsers = teamUsers;
    if (tagBrands == null) {
      throw new NullPointerException("Null tagBrands");
    }
    this.tagBrands = tagBrands;
    if (tagUsers == null) {
      throw new NullPointerException("Null tagUsers");
    }
    this.tagUsers = tagUsers;
    if (users == null) {
      throw new NullPointerException("Null users");
    }
    this.users = users;
  }

  @SerializedName(value = "global_brands")
  @Override
  public List<UserResponse> globalBrands() {
    return globalBrands;
  }

  @SerializedName(value = "team_users")
  @Override
  public List<UserResponse> teamUsers() {
    return teamUsers;
  }

  @SerializedName(value = "tag_brands")
  @Override
  public List<UserResponse> tagBrands() {
    return tagBrands;
  }

  @SerializedName(value = "tag_users")
  @Override
  public List<UserResponse> tagUsers() {
    return tagUsers;
  }

  @SerializedName(value = "users")
  @Override
  public List<UserResponse> users() {
    return users;
  }

  @Override
  public String toString() {
    return "UsersListResponse{"
         + "globalBrands=" + globalBrands + ", "
         + "teamUsers=" + teamUsers + ", "
         + "tagBrands=" + tagBrands + ", "
         + "tagUsers=" + tagUsers + ", "
         + "users=" + users
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UsersListResponse) {
      UsersListResponse that = (UsersListResponse) o;
      // List.equals compares element by element, so the same users in a different order make two
      // responses unequal.
      return (this.globalBrands.equals(that.globalBrands()))
           && (this.teamUsers.equals(that.teamUsers()))
           && (this.tagBrands.equals(that.tagBrands()))
           && (this.tagUsers.equals(that.tagUsers()))
           && (this.users.equals(that.users()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same mixing as the other response values: XOR each list hash into h, multiply by 1000003
    // between fields, and let overflow wrap.
    int h = 1000003;
    h ^= this.globalBrands.hashCode();
    h *= 1000003;
    h ^= this.teamUsers.hashCode();
    h *= 1000003;
    h ^= this.tagBrands.hashCode();
    h *= 1000003;
    h ^= this.tagUsers.hashCode();
    h *= 1000003;
    h ^= this.users.hashCode();
    return h;
  }

}
