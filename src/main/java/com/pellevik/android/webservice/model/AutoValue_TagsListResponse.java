/*
 * Turns a JSON object holding a last_modified string and a tags array into a TagsListResponse, and
 * writes it back. The list adapter comes from a TypeToken, so Gson reads each array element with
 * its TagResponse adapter. Read starts from the adapter's defaults, replaces whichever keys appear
 * and ignores the rest. Write emits last_modified, then tags.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

final class AutoValue_TagsListResponse extends $AutoValue_TagsListResponse {

  AutoValue_TagsListResponse(
      String lastModifiedTime,
      List<TagResponse> tags) {
    super(lastModifiedTime, tags);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<TagsListResponse> {
    private final TypeAdapter<String> lastModifiedTimeAdapter;
    private final TypeAdapter<List<TagResponse>> tagsAdapter;
    private String defaultLastModifiedTime = null;
    /**
     * tags falls back to an immutable empty list, so a response without the key can be iterated
     * without a null check. Adding to that list throws UnsupportedOperationException.
     */
    private List<TagResponse> defaultTags = Collections.emptyList();

    public GsonTypeAdapter(Gson gson) {
      this.lastModifiedTimeAdapter = gson.getAdapter(String.class);
      this.tagsAdapter = gson.getAdapter(new TypeToken<List<TagResponse>>() {});
    }

    public GsonTypeAdapter setDefaultLastModifiedTime(String defaultLastModifiedTime) {
      this.defaultLastModifiedTime = defaultLastModifiedTime;
      return this;
    }

    public GsonTypeAdapter setDefaultTags(List<TagResponse> defaultTags) {
      this.defaultTags = defaultTags;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, TagsListResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      // The lastModifiedTime property is written under last_modified, the same key read matches.
      jsonWriter.name("last_modified");
      lastModifiedTimeAdapter.write(jsonWriter, object.lastModifiedTime());
      jsonWriter.name("tags");
      tagsAdapter.write(jsonWriter, object.tags());
      jsonWriter.endObject();
    }

    @Override
    public TagsListResponse read(JsonReader jsonReader) throws IOException {
      // A JSON null yields a null TagsListResponse after the token is consumed.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String lastModifiedTime = this.defaultLastModifiedTime;
      List<TagResponse> tags = this.defaultTags;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "last_modified": {
            lastModifiedTime = lastModifiedTimeAdapter.read(jsonReader);
            break;
          }
          case "tags": {
            // A JSON null for tags replaces the empty default with null, because Gson's list
            // adapter returns null for a null token.
            tags = tagsAdapter.read(jsonReader);
            break;
          }
          default: {
            jsonReader.skipValue();
            break;
          }
        }
      }
      // Closing the object moves the reader past the closing brace. Skipping this call would leave
      // the stream positioned inside the object.
      jsonReader.endObject();
      return new AutoValue_TagsListResponse(lastModifiedTime, tags);
    }
  }
}
