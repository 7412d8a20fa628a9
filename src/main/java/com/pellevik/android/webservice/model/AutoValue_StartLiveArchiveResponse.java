/*
 * Reads and writes a JSON object with the single key stream_archive_id as a
 * StartLiveArchiveResponse, using a Gson TypeAdapter. The key's string is held in the property
 * steamArchiveId. Read and write use the same key, so a written value reads back unchanged.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_StartLiveArchiveResponse extends $AutoValue_StartLiveArchiveResponse {

  AutoValue_StartLiveArchiveResponse(
      String steamArchiveId) {
    super(steamArchiveId);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<StartLiveArchiveResponse> {
    private final TypeAdapter<String> steamArchiveIdAdapter;
    /**
     * This stays null unless it is set, so an object without stream_archive_id yields a null
     * steamArchiveId.
     */
    private String defaultSteamArchiveId = null;

    public GsonTypeAdapter(Gson gson) {
      this.steamArchiveIdAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultSteamArchiveId(String defaultSteamArchiveId) {
      this.defaultSteamArchiveId = defaultSteamArchiveId;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, StartLiveArchiveResponse object) throws IOException {
      // A null response is written as a JSON null rather than as an empty object.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("stream_archive_id");
      steamArchiveIdAdapter.write(jsonWriter, object.steamArchiveId());
      jsonWriter.endObject();
    }

    @Override
    public StartLiveArchiveResponse read(JsonReader jsonReader) throws IOException {
      // A JSON null yields a null response after the token is consumed.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String steamArchiveId = this.defaultSteamArchiveId;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "stream_archive_id": {
            steamArchiveId = steamArchiveIdAdapter.read(jsonReader);
            break;
          }
          default: {
            // Any other key is skipped together with its value, leaving the reader positioned at
            // the next name.
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_StartLiveArchiveResponse(steamArchiveId);
    }
  }
}
