/*
 * Serializes the signature response through a Gson TypeAdapter that reads and writes four JSON
 * keys: public_id, timestamp, api_key and signature. The outer final class only forwards
 * constructor arguments to its superclass. The adapter holds per-field adapters taken from the
 * supplied Gson, plus a default for each field. read starts every field at its default, overwrites
 * it for each key found and skips unknown keys; write emits all four keys in a fixed order.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_CloudinarySignatureResponse extends $AutoValue_CloudinarySignatureResponse {

  AutoValue_CloudinarySignatureResponse(
      String publicId,
      long timestamp,
      String apiKey,
      String signature) {
    super(publicId, timestamp, apiKey, signature);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<CloudinarySignatureResponse> {

    private final TypeAdapter<String> publicIdAdapter;
    private final TypeAdapter<Long> timestampAdapter;
    private final TypeAdapter<String> apiKeyAdapter;
    private final TypeAdapter<String> signatureAdapter;
    /**
     * read uses these defaults when a key is absent. They start as null or 0 and change only
     * through the chained setters, which return this so calls can be strung together.
     */
    private String defaultPublicId = null;
    private long defaultTimestamp = 0L;
    private String defaultApiKey = null;
    private String defaultSignature = null;

    public GsonTypeAdapter(Gson gson) {
      this.publicIdAdapter = gson.getAdapter(String.class);
      // timestamp goes through the boxed Long adapter, and read unboxes the result into a long.
      this.timestampAdapter = gson.getAdapter(Long.class);
      this.apiKeyAdapter = gson.getAdapter(String.class);
      this.signatureAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultPublicId(String defaultPublicId) {
      this.defaultPublicId = defaultPublicId;
      return this;
    }

    public GsonTypeAdapter setDefaultTimestamp(long defaultTimestamp) {
      this.defaultTimestamp = defaultTimestamp;
      return this;
    }

    public GsonTypeAdapter setDefaultApiKey(String defaultApiKey) {
      this.defaultApiKey = defaultApiKey;
      return this;
    }

    public GsonTypeAdapter setDefaultSignature(String defaultSignature) {
      this.defaultSignature = defaultSignature;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, CloudinarySignatureResponse object) throws IOException {
      // A null object is written as JSON null rather than as an empty object.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("public_id");
      publicIdAdapter.write(jsonWriter, object.publicId());
      jsonWriter.name("timestamp");
      timestampAdapter.write(jsonWriter, object.timestamp());
      jsonWriter.name("api_key");
      apiKeyAdapter.write(jsonWriter, object.apiKey());
      jsonWriter.name("signature");
      signatureAdapter.write(jsonWriter, object.signature());
      jsonWriter.endObject();
    }

    @Override
    public CloudinarySignatureResponse read(JsonReader jsonReader) throws IOException {
      // For a JSON null, the token is consumed before returning null, so the reader stays
      // positioned for whatever follows.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String publicId = defaultPublicId;
      long timestamp = defaultTimestamp;
      String apiKey = defaultApiKey;
      String signature = defaultSignature;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "public_id": {
            publicId = publicIdAdapter.read(jsonReader);
            break;
          }
          case "timestamp": {
            timestamp = timestampAdapter.read(jsonReader);
            break;
          }
          case "api_key": {
            apiKey = apiKeyAdapter.read(jsonReader);
            break;
          }
          case "signature": {
            signature = signatureAdapter.read(jsonReader);
            break;
          }
          default: {
            // Unknown keys are dropped with skipValue, which also consumes nested objects or
            // arrays.
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // If a key repeats, the last value read wins, since each case just reassigns its variable.
      return new AutoValue_CloudinarySignatureResponse(publicId, timestamp, apiKey, signature);
    }
  }
}
