/*
 * Converts a tag JSON object with the keys id, name and img_url to a TagResponse, and back, using
 * a Gson TypeAdapter. The constructor fetches one Integer and two String sub-adapters from Gson.
 * Read fills locals from the adapter's defaults, overwrites them as keys arrive and passes them to
 * the TagResponse constructor. Write emits the three keys in a fixed order from the value's
 * accessors.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_TagResponse extends $AutoValue_TagResponse {

  AutoValue_TagResponse(
      int id,
      String name,
      String imageUrl) {
    super(id, name, imageUrl);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<TagResponse> {
    private final TypeAdapter<Integer> idAdapter;
    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<String> imageUrlAdapter;
    /**
     * id is a primitive, so a tag without an id key gets 0 rather than null.
     */
    private int defaultId = 0;
    private String defaultName = null;
    private String defaultImageUrl = null;

    public GsonTypeAdapter(Gson gson) {
      this.idAdapter = gson.getAdapter(Integer.class);
      this.nameAdapter = gson.getAdapter(String.class);
      this.imageUrlAdapter = gson.getAdapter(String.class);
    }

    /**
     * The setters return the adapter so calls can be chained, and each one changes only reads
     * started after it.
     */
    public GsonTypeAdapter setDefaultId(int defaultId) {
      this.defaultId = defaultId;
      return this;
    }

    public GsonTypeAdapter setDefaultName(String defaultName) {
      this.defaultName = defaultName;
      return this;
    }

    public GsonTypeAdapter setDefaultImageUrl(String defaultImageUrl) {
      this.defaultImageUrl = defaultImageUrl;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, TagResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("id");
      idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.name());
      // The imageUrl property travels under the key img_url in both directions, so written output
      // parses back the same.
      jsonWriter.name("img_url");
      imageUrlAdapter.write(jsonWriter, object.imageUrl());
      jsonWriter.endObject();
    }

    @Override
    public TagResponse read(JsonReader jsonReader) throws IOException {
      // A JSON null produces a null TagResponse once the null token is consumed.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      int id = this.defaultId;
      String name = this.defaultName;
      String imageUrl = this.defaultImageUrl;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "id": {
            // The Integer is unboxed into the int, so "id": null throws NullPointerException,
            // while a missing id keeps the default.
            id = idAdapter.read(jsonReader);
            break;
          }
          case "name": {
            name = nameAdapter.read(jsonReader);
            break;
          }
          case "img_url": {
            imageUrl = imageUrlAdapter.read(jsonReader);
            break;
          }
          default: {
            // The values of other keys are skipped, leaving the reader at the next name or at the
            // end of the object.
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_TagResponse(id, name, imageUrl);
    }
  }
}
