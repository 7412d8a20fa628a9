/*
 * Final single-token value class and its Gson adapter, which reads and writes an object of the
 * form {"token": ...}. read starts from the configured default, replaces it when a "token" key
 * appears, skips any other key, and builds through the null-checking constructor.
 */
package com.pellevik.android.onair.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_EventTokenResponse extends $AutoValue_EventTokenResponse {

  AutoValue_EventTokenResponse(
      String token) {
    super(token);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<EventTokenResponse> {
    private final TypeAdapter<String> tokenAdapter;
    /**
     * Stays null unless set, so an object without "token" makes the constructor throw
     * NullPointerException.
     */
    private String defaultToken = null;

    public GsonTypeAdapter(Gson gson) {
      this.tokenAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultToken(String defaultToken) {
      this.defaultToken = defaultToken;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, EventTokenResponse object) throws IOException {
      // A null object is written as JSON null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("token");
      tokenAdapter.write(jsonWriter, object.token());
      jsonWriter.endObject();
    }

    @Override
    public EventTokenResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String token = defaultToken;
      // Example: {"token":"t","ttl":60} skips "ttl" and yields token "t", while {} falls back to
      // the default.
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "token": {
            token = tokenAdapter.read(jsonReader);
            break;
          }
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // A JSON null token leaves this argument null, which the constructor rejects.
      return new AutoValue_EventTokenResponse(token);
    }
  }

}
