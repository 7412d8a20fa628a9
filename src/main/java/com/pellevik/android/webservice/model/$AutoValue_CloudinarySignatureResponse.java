/*
 * Holds an immutable Cloudinary upload signature reply made of a public id, a timestamp, an API
 * key and a signature, and rejects null for the three strings at construction. Each accessor is
 * paired with its snake_case JSON key. equals, hashCode and toString all read the same four
 * fields, so two instances with equal values compare equal and hash alike.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_CloudinarySignatureResponse extends CloudinarySignatureResponse {

  private final String publicId;
  private final long timestamp;
  private final String apiKey;
  private final String signature;

  $AutoValue_CloudinarySignatureResponse(
      String publicId,
      long timestamp,
      String apiKey,
      String signature) {
    // Each null check runs before its assignment, so a missing string fails at once with a message
    // naming the field. The primitive timestamp cannot be null and is not checked.
    if (publicId == null) {
      throw new NullPointerException("Null publicId");
    }
    this.publicId = publicId;
    this.timestamp = timestamp;
    if (apiKey == null) {
      throw new NullPointerException("Null apiKey");
    }
    this.apiKey = apiKey;
    if (signature == null) {
      throw new NullPointerException("Null signature");
    }
    this.signature = signature;
  }

  @SerializedName("public_id")
  @Override
  public String publicId() {
    return publicId;
  }

  @SerializedName("timestamp")
  @Override
  public long timestamp() {
    return timestamp;
  }

  @SerializedName("api_key")
  @Override
  public String apiKey() {
    return apiKey;
  }

  @SerializedName("signature")
  @Override
  public String signature() {
    return signature;
  }

  @Override
  public String toString() {
    return "CloudinarySignatureResponse{"
        + "publicId=" + publicId + ", "
        + "timestamp=" + timestamp + ", "
        + "apiKey=" + apiKey + ", "
        + "signature=" + signature
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Matches any CloudinarySignatureResponse and reads the other side through its accessors, so
    // equality does not depend on the concrete class.
    if (o instanceof CloudinarySignatureResponse) {
      CloudinarySignatureResponse that = (CloudinarySignatureResponse) o;
      return (this.publicId.equals(that.publicId()))
          && (this.timestamp == that.timestamp())
          && (this.apiKey.equals(that.apiKey()))
          && (this.signature.equals(that.signature()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.publicId.hashCode();
    h *= 1000003;
    // Folds the 64-bit timestamp into the int hash by XOR-ing its high half onto it, and the
    // compound assignment keeps only the low 32 bits. For example, 2^32 + 5 gives 1 ^ (2^32 + 5) =
    // 2^32 + 4, which contributes 4.
    h ^= (this.timestamp >>> 32) ^ this.timestamp;
    h *= 1000003;
    h ^= this.apiKey.hashCode();
    h *= 1000003;
    h ^= this.signature.hashCode();
    return h;
  }

}
