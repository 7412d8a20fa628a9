/*
 * Supplies the concrete token-header response and a Gson TypeAdapter that maps its single string
 * to and from a JSON object with the key header. read returns null for a JSON null. Otherwise it
 * starts from the configurable default header, takes the header key's value if present and skips
 * any other key. write emits null for a null object, or else a one-key object.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_GetTwitterTokenHeaderResponse extends $AutoValue_GetTwitterTokenHeaderResponse {
  
  AutoValue_GetTwitterTokenHeaderResponse(
      String header) {
    super(header);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<GetTwitterTokenHeaderResponse> {
    
    private final TypeAdapter<String> headerAdapter;
    private String defaultHeader = null;
    
    public GsonTypeAdapter(Gson gson) {
      this.headerAdapter = gson.getAdapter(String.class);
    }
    
    /**
     * Returns the adapter itself, so the default can be set in the same expression that creates
     * it.
     */
    public GsonTypeAdapter setDefaultHeader(String defaultHeader) {
      this.defaultHeader = defaultHeader;
      return this;
    }
    
    @Override
    public void write(JsonWriter jsonWriter, GetTwitterTokenHeaderResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("header");
      headerAdapter.write(jsonWriter, object.header());
      jsonWriter.endObject();
    }

    @Override
    public GetTwitterTokenHeaderResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String header = defaultHeader;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "header": {
            header = headerAdapter.read(jsonReader);
            break;
          }
          // Other keys are skipped; for example {"header":"x","extra":1} keeps only header, with
          // the value "x".
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_GetTwitterTokenHeaderResponse(header);
    }
  }
  
}
