/*
 * Converts OnAirEventTopMessageImageResponse values to and from a JSON object with the keys id and
 * url, using the given Gson's String adapter for both. read starts from the adapter's defaults,
 * overwrites them with whichever of the two keys are present, skips all others, then builds the
 * concrete subclass. write emits both keys in order, and a JSON null maps to a Java null each way.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_OnAirEventTopMessageImageResponse extends $AutoValue_OnAirEventTopMessageImageResponse {

  AutoValue_OnAirEventTopMessageImageResponse(
      String id,
      String url) {
    super(id, url);
  }

  /**
   * Both defaults start as null, so {} reads as an object whose id and url are both null;
   * setDefaultId and setDefaultUrl change that for later reads on this instance.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<OnAirEventTopMessageImageResponse> {
    private final TypeAdapter<String> idAdapter;
    private final TypeAdapter<String> urlAdapter;
    private String defaultId = null;
    private String defaultUrl = null;

    public GsonTypeAdapter(Gson gson) {
      this.idAdapter = gson.getAdapter(String.class);
      this.urlAdapter = gson.getAdapter(String.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, OnAirEventTopMessageImageResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("id");
      idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("url");
      urlAdapter.write(jsonWriter, object.url());
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public OnAirEventTopMessageImageResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // The local copies keep parsing from altering the defaults, and a repeated key such as
      // {"url":"a","url":"b"} leaves url "b".
      String defaultId = this.defaultId;
      String defaultUrl = this.defaultUrl;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "id": {
            defaultId = idAdapter.read(jsonReader);
            break;
          }
          case "url": {
            defaultUrl = urlAdapter.read(jsonReader);
            break;
          }
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_OnAirEventTopMessageImageResponse(
          defaultId,
          defaultUrl);
    }

    public GsonTypeAdapter setDefaultId(String defaultId) {
      this.defaultId = defaultId;
      return this;
    }

    public GsonTypeAdapter setDefaultUrl(String defaultUrl) {
      this.defaultUrl = defaultUrl;
      return this;
    }
  }
}
