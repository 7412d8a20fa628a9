/*
 * Parses and writes a stream configuration object with the keys token, sessionid and api_key,
 * mapping them to the token, sessionId and apiKey properties of a StreamConfigResponse. The
 * adapter holds three String sub-adapters and three nullable defaults. Read starts from the
 * defaults, overwrites each property whose key appears, skips any other key and builds the value
 * once the object closes. Write emits the keys in that same fixed order.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_StreamConfigResponse extends $AutoValue_StreamConfigResponse {

  AutoValue_StreamConfigResponse(
      String token,
      String sessionId,
      String apiKey) {
    super(token, sessionId, apiKey);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<StreamConfigResponse> {
    private final TypeAdapter<String> tokenAdapter;
    private final TypeAdapter<String> sessionIdAdapter;
    private final TypeAdapter<String> apiKeyAdapter;
    /**
     * Every default is null, so any key missing from the JSON leaves that property null in the
     * built response.
     */
    private String defaultToken = null;
    private String defaultSessionId = null;
    private String defaultApiKey = null;

    /**
     * Each property gets its own String adapter, fetched once here and reused by every read and
     * write.
     */
    public GsonTypeAdapter(Gson gson) {
      this.tokenAdapter = gson.getAdapter(String.class);
      this.sessionIdAdapter = gson.getAdapter(String.class);
      this.apiKeyAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultToken(String defaultToken) {
      this.defaultToken = defaultToken;
      return this;
    }

    public GsonTypeAdapter setDefaultSessionId(String defaultSessionId) {
      this.defaultSessionId = defaultSessionId;
      return this;
    }

    public GsonTypeAdapter setDefaultApiKey(String defaultApiKey) {
      this.defaultApiKey = defaultApiKey;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, StreamConfigResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("token");
      tokenAdapter.write(jsonWriter, object.token());
      // The key is spelled sessionid, all lower case with no underscore. Read matches that exact
      // case-sensitive spelling, so a key such as session_id would be skipped.
      jsonWriter.name("sessionid");
      sessionIdAdapter.write(jsonWriter, object.sessionId());
      jsonWriter.name("api_key");
      apiKeyAdapter.write(jsonWriter, object.apiKey());
      jsonWriter.endObject();
    }

    @Override
    public StreamConfigResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String token = this.defaultToken;
      String sessionId = this.defaultSessionId;
      String apiKey = this.defaultApiKey;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Keys can arrive in any order. A duplicate key replaces the earlier value.
        switch (_name) {
          case "token": {
            token = tokenAdapter.read(jsonReader);
            break;
          }
          case "sessionid": {
            sessionId = sessionIdAdapter.read(jsonReader);
            break;
          }
          case "api_key": {
            apiKey = apiKeyAdapter.read(jsonReader);
            break;
          }
          default: {
            // Unrecognised keys have their values consumed so the loop can continue to the next
            // name.
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_StreamConfigResponse(token, sessionId, apiKey);
    }
  }
}
