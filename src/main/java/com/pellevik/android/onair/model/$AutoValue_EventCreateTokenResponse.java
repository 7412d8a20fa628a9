/*
 * Immutable holder for the five strings of a token-creation response. The constructor rejects a
 * null in any field, so every built instance has all five values. equals and hashCode both cover
 * all five fields, and toString prints them in declaration order. The concrete subclass supplies
 * the Gson adapter that reads JSON and calls this constructor. The backstage session id is bound
 * to the JSON name "sessionId", not to its own accessor name.
 */
package com.pellevik.android.onair.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_EventCreateTokenResponse extends EventCreateTokenResponse {

  private final String apiKey;
  private final String stageToken;
  private final String stageSessionId;
  private final String backstageToken;
  private final String backstageSessionId;

  /**
   * The checks run in parameter order, so when several arguments are null the exception names the
   * first one, for example "Null apiKey".
   */
  $AutoValue_EventCreateTokenResponse(
      String apiKey,
      String stageToken,
      String stageSessionId,
      String backstageToken,
      String backstageSessionId) {
    if (apiKey == null) {
      throw new NullPointerException("Null apiKey");
    }
    this.apiKey = apiKey;
    if (stageToken == null) {
      throw new NullPointerException("Null stageToken");
    }
    this.stageToken = stageToken;
    if (stageSessionId == null) {
      throw new NullPointerException("Null stageSessionId");
    }
    this.stageSessionId = stageSessionId;
    if (backstageToken == null) {
      throw new NullPointerException("Null backstageToken");
    }
    this.backstageToken = backstageToken;
    if (backstageSessionId == null) {
      throw new NullPointerException("Null backstageSessionId");
    }
    this.backstageSessionId = backstageSessionId;
  }

  @Override @SerializedName("apiKey")
  public String apiKey() {
    return apiKey;
  }

  @Override @SerializedName("stageToken")
  public String stageToken() {
    return stageToken;
  }

  @Override @SerializedName("stageSessionId")
  public String stageSessionId() {
    return stageSessionId;
  }

  @Override @SerializedName("backstageToken")
  public String backstageToken() {
    return backstageToken;
  }

  /**
   * This JSON name differs from the accessor name, and it matches the "sessionId" key that the
   * adapter reads and writes.
   */
  @Override @SerializedName("sessionId")
  public String backstageSessionId() {
    return backstageSessionId;
  }

  @Override
  public String toString() {
    return "EventCreateTokenResponse{"
        + "apiKey=" + apiKey + ", "
        + "stageToken=" + stageToken + ", "
        + "stageSessionId=" + stageSessionId + ", "
        + "backstageToken=" + backstageToken + ", "
        + "backstageSessionId=" + backstageSessionId
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // The other object is read through its accessors, so any EventCreateTokenResponse with the
    // same five strings compares equal, not only instances of this class.
    if (o instanceof EventCreateTokenResponse) {
      EventCreateTokenResponse that = (EventCreateTokenResponse) o;
      return (this.apiKey.equals(that.apiKey()))
           && (this.stageToken.equals(that.stageToken()))
           && (this.stageSessionId.equals(that.stageSessionId()))
           && (this.backstageToken.equals(that.backstageToken()))
           && (this.backstageSessionId.equals(that.backstageSessionId()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs in the next field's hash, in declaration
    // order. Overflow wraps silently, so reordering the fields changes the hash value.
    int h = 1;
    h *= 1000003;
    h ^= apiKey.hashCode();
    h *= 1000003;
    h ^= stageToken.hashCode();
    h *= 1000003;
    h ^= stageSessionId.hashCode();
    h *= 1000003;
    h ^= backstageToken.hashCode();
    h *= 1000003;
    h ^= backstageSessionId.hashCode();
    return h;
  }

}
