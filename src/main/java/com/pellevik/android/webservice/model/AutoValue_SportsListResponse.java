/*
 * Maps a JSON object holding a sports list and a last_modified string to a SportsListResponse, and
 * back, through Gson. Read walks the object's keys and sends sports through a list adapter that
 * hands each element to Gson's adapter for SportResponse. Keys that never appear keep their
 * defaults. Write emits sports first, then last_modified, from the value's accessors.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

final class AutoValue_SportsListResponse extends $AutoValue_SportsListResponse {

  AutoValue_SportsListResponse(
      List<SportResponse> sports,
      String lastModified) {
    super(sports, lastModified);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<SportsListResponse> {
    private final TypeAdapter<List<SportResponse>> sportsAdapter;
    private final TypeAdapter<String> lastModifiedAdapter;
    /**
     * Both defaults are null. A response without a sports key therefore carries a null list unless
     * setDefaultSports was called before read.
     */
    private List<SportResponse> defaultSports = null;
    private String defaultLastModified = null;

    public GsonTypeAdapter(Gson gson) {
      this.sportsAdapter = gson.getAdapter(new TypeToken<List<SportResponse>>() {});
      this.lastModifiedAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultSports(List<SportResponse> defaultSports) {
      this.defaultSports = defaultSports;
      return this;
    }

    public GsonTypeAdapter setDefaultLastModified(String defaultLastModified) {
      this.defaultLastModified = defaultLastModified;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, SportsListResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("sports");
      sportsAdapter.write(jsonWriter, object.sports());
      // The accessor lastModified is written under the snake_case key last_modified, the same key
      // read matches.
      jsonWriter.name("last_modified");
      lastModifiedAdapter.write(jsonWriter, object.lastModified());
      jsonWriter.endObject();
    }

    @Override
    public SportsListResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // The locals start from the defaults as they stand when this read begins.
      List<SportResponse> sports = this.defaultSports;
      String lastModified = this.defaultLastModified;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "sports": {
            sports = sportsAdapter.read(jsonReader);
            break;
          }
          case "last_modified": {
            lastModified = lastModifiedAdapter.read(jsonReader);
            break;
          }
          default: {
            // Values of unrecognised keys are skipped whole, nested objects included, so extra
            // fields in a response do not break parsing.
            jsonReader.skipValue();
            break;
          }
        }
      }
      // Closing the object leaves the reader just past it, ready for a caller that is reading an
      // enclosing array or object.
      jsonReader.endObject();
      return new AutoValue_SportsListResponse(sports, lastModified);
    }
  }
}
