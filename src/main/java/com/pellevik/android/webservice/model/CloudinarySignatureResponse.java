/*
 * Describes the JSON reply that carries upload signing data, bound to its keys by SerializedName,
 * and turns it into the CloudinarySignature type from the upload package.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.webservice.upload.CloudinarySignature;
import com.google.auto.value.AutoValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;

@AutoValue
public abstract class CloudinarySignatureResponse {

  /**
   * Factory for the nested Gson adapter, so Gson setup code can obtain the adapter through this
   * abstract type.
   */
  public static TypeAdapter<CloudinarySignatureResponse> typeAdapter(final Gson gson) {
    return new AutoValue_CloudinarySignatureResponse.GsonTypeAdapter(gson);
  }

  /**
   * Copies the four values by position, so this order must match CloudinarySignature's
   * constructor; a null response throws NullPointerException on the first accessor call.
   */
  public static CloudinarySignature convert(final CloudinarySignatureResponse response) {
    return new CloudinarySignature(response.publicId(),
                                   response.apiKey(),
                                   response.signature(),
                                   response.timestamp());
  }

  @SerializedName("public_id")
  public abstract String publicId();

  @SerializedName("api_key")
  public abstract String apiKey();

  @SerializedName("signature")
  public abstract String signature();

  /**
   * Held as a primitive long, unlike the three String values above.
   */
  @SerializedName("timestamp")
  public abstract long timestamp();
}
