/*
 * Wraps one required archive id string, read from the JSON key "stream_archive_id" and exposed
 * through steamArchiveId(). A null id throws a NullPointerException in the constructor. equals and
 * hashCode rest on that single value.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_StartLiveArchiveResponse extends StartLiveArchiveResponse {
  private final String steamArchiveId;

  $AutoValue_StartLiveArchiveResponse(
      String steamArchiveId) {
    if (steamArchiveId == null) {
      throw new NullPointerException("Null steamArchiveId");
    }
    this.steamArchiveId = steamArchiveId;
  }

  @SerializedName("stream_archive_id")
  @Override
  public String steamArchiveId() {
    return steamArchiveId;
  }

  @Override
  public String toString() {
    return "StartLiveArchiveResponse{"
        + "steamArchiveId=" + steamArchiveId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof StartLiveArchiveResponse) {
      StartLiveArchiveResponse that = (StartLiveArchiveResponse) o;
      // Equal to any StartLiveArchiveResponse carrying the same id string.
      return (this.steamArchiveId.equals(that.steamArchiveId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With one field, the hash is (1 * 1000003) ^ steamArchiveId.hashCode().
    int h = 1;
    h *= 1000003;
    h ^= this.steamArchiveId.hashCode();
    return h;
  }

}
