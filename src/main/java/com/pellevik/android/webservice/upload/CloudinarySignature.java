/*
 * Immutable holder for the public id, API key, signature and timestamp that UploadService copies
 * unchanged into the parameters of each video upload.
 */
package com.pellevik.android.webservice.upload;

public class CloudinarySignature {
  public final String publicId;
  public final String apiKey;
  public final String signature;
  public final long timestamp;

  public CloudinarySignature(String publicId, String apiKey, String signature, long timestamp) {
    this.publicId = publicId;
    this.apiKey = apiKey;
    this.signature = signature;
    this.timestamp = timestamp;
  }
}
