/*
 * Converts a sport JSON object to and from a SportResponse with Gson. The nested GsonTypeAdapter
 * reads the keys id, name and groups into the three constructor arguments, and writes the same
 * three keys back from the value's accessors. It fetches the Integer, String and group-list
 * sub-adapters once from the Gson instance in its constructor. The per-field defaults are mutable
 * adapter state, and every later read starts from them.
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

final class AutoValue_SportResponse extends $AutoValue_SportResponse {

  AutoValue_SportResponse(
      int id,
      String name,
      List<GroupResponse> groups) {
    super(id, name, groups);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<SportResponse> {
    private final TypeAdapter<Integer> idAdapter;
    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<List<GroupResponse>> groupsAdapter;
    /**
     * These defaults seed each read. If the JSON has no such key, id stays 0, name stays null and
     * groups stays an immutable empty list rather than null.
     */
    private int defaultId = 0;
    private String defaultName = null;
    private List<GroupResponse> defaultGroups = Collections.emptyList();

    public GsonTypeAdapter(Gson gson) {
      this.idAdapter = gson.getAdapter(Integer.class);
      this.nameAdapter = gson.getAdapter(String.class);
      // The anonymous TypeToken subclass keeps the List's element type, so Gson returns an adapter
      // that reads each element as a GroupResponse.
      this.groupsAdapter = gson.getAdapter(new TypeToken<List<GroupResponse>>() {});
    }

    /**
     * The setters return this so calls can be chained. They affect only reads that start
     * afterwards, because read copies the defaults into locals at its start.
     */
    public GsonTypeAdapter setDefaultId(int defaultId) {
      this.defaultId = defaultId;
      return this;
    }

    public GsonTypeAdapter setDefaultName(String defaultName) {
      this.defaultName = defaultName;
      return this;
    }

    public GsonTypeAdapter setDefaultGroups(List<GroupResponse> defaultGroups) {
      this.defaultGroups = defaultGroups;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, SportResponse object) throws IOException {
      // A null value is written as a JSON null, which read turns back into null.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("id");
      idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.name());
      jsonWriter.name("groups");
      groupsAdapter.write(jsonWriter, object.groups());
      jsonWriter.endObject();
    }

    @Override
    public SportResponse read(JsonReader jsonReader) throws IOException {
      // A JSON null yields a null SportResponse. The null token is consumed so the reader can move
      // on to the next value.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      int id = this.defaultId;
      String name = this.defaultName;
      List<GroupResponse> groups = this.defaultGroups;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Keys may come in any order. A repeated key overwrites the earlier value, so the last one
        // wins.
        switch (_name) {
          case "id": {
            // The Integer result is unboxed into an int, so a JSON null for id throws
            // NullPointerException instead of falling back to the default.
            id = idAdapter.read(jsonReader);
            break;
          }
          case "name": {
            name = nameAdapter.read(jsonReader);
            break;
          }
          case "groups": {
            groups = groupsAdapter.read(jsonReader);
            break;
          }
          default: {
            // An unknown key's value must be consumed. Otherwise the next nextName call would meet
            // a value instead of a name and fail.
            jsonReader.skipValue();
            break;
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_SportResponse(id, name, groups);
    }
  }
}
