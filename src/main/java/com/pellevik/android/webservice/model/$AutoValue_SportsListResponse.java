/*
 * Holds a list of sports and a last-modified string read from the JSON key "last_modified". Only
 * lastModified is required, and its null throws in the constructor. sports may be null, so equals
 * and hashCode both handle that case.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_SportsListResponse extends SportsListResponse {
  private final List<SportResponse> sports;
  private final String lastModified;

  $AutoValue_SportsListResponse(
      List<SportResponse> sports,
      String lastModified) {
    // sports is stored without a null check, so sports() can return null rather than an empty
    // list.
    this.sports = sports;
    if (lastModified == null) {
      throw new NullPointerException("Null lastModified");
    }
    this.lastModified = lastModified;
  }

  @SerializedName("sports")
  @Override
  public List<SportResponse> sports() {
    return sports;
  }

  @SerializedName("last_modified")
  @Override
  public String lastModified() {
    return lastModified;
  }

  @Override
  public String toString() {
    return "SportsListResponse{"
        + "sports=" + sports + ", "
        + "lastModified=" + lastModified
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof SportsListResponse) {
      SportsListResponse that = (SportsListResponse) o;
      // A null sports list equals only another null list. lastModified can be compared directly
      // because it is never null.
      return (this.sports == null ? that.sports() == null : this.sports.equals(that.sports()))
           && (this.lastModified.equals(that.lastModified()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // A null sports list contributes 0 to the hash, consistent with equals.
    h ^= (sports == null) ? 0 : this.sports.hashCode();
    h *= 1000003;
    h ^= this.lastModified.hashCode();
    return h;
  }

}
