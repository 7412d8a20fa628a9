/*
 * Value class behind QueryUserResponse: the constructor rejects a null list, and the accessor
 * exposes it under the JSON key "users". equals, hashCode and toString all defer to the list's
 * own, so two responses are equal when their lists hold equal users in the same order.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds the queried users. The list is required: a null throws NullPointerException.
 */
abstract class $AutoValue_QueryUserResponse extends QueryUserResponse {

  private final List<UserResponse> users;

  $AutoValue_QueryUserResponse(
      List<UserResponse> users) {
    if (users == null) {
      throw new NullPointerException("Null users");
    }
    // Stored by reference, not copied.
    this.users = users;
  }

  @SerializedName(value = "users")
  @Override
  public List<UserResponse> users() {
    return users;
  }

  @Override
  public String toString() {
    return "QueryUserResponse{"
         + "users=" + users
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof QueryUserResponse) {
      QueryUserResponse that = (QueryUserResponse) o;
      // List.equals compares element by element, in order.
      return (this.users.equals(that.users()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1000003;
    // An empty list hashes to 1, which gives 1000003 ^ 1 = 1000002.
    h ^= this.users.hashCode();
    return h;
  }

}
