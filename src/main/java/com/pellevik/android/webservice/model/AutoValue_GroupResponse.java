/*
 * Converts GroupResponse values to and from a JSON object with the keys "id", "name" and "teams",
 * using Gson's streaming reader and writer. The nested GsonTypeAdapter fetches one delegate
 * adapter per field from the Gson instance when it is built. write emits the three fields in a
 * fixed order, and read starts each field at a configurable default and replaces it with any
 * matching key it finds. The default setters change the adapter itself, so they affect every later
 * read on that instance but never write.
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

final class AutoValue_GroupResponse extends $AutoValue_GroupResponse {
  AutoValue_GroupResponse(
      final int id,
      final String name,
      final List<TeamResponse> teams) {
    super(id, name, teams);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<GroupResponse> {
    private final TypeAdapter<Integer> idAdapter;
    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<List<TeamResponse>> teamsAdapter;
    /**
     * Each read copies these into locals first, so a key missing from the JSON keeps its default:
     * id 0, name null, and teams an immutable empty list rather than null.
     */
    private int defaultId = 0;
    private String defaultName = null;
    private List<TeamResponse> defaultTeams = Collections.emptyList();
    public GsonTypeAdapter(final Gson gson) {
      this.idAdapter = gson.getAdapter(Integer.class);
      this.nameAdapter = gson.getAdapter(String.class);
      // The anonymous TypeToken subclass keeps the List<TeamResponse> element type, so Gson
      // returns an adapter that builds TeamResponse items instead of generic maps.
      this.teamsAdapter = gson.getAdapter(new TypeToken<List<TeamResponse>>() {});
    }
    public GsonTypeAdapter setDefaultId(final int defaultId) {
      this.defaultId = defaultId;
      return this;
    }
    public GsonTypeAdapter setDefaultName(final String defaultName) {
      this.defaultName = defaultName;
      return this;
    }
    public GsonTypeAdapter setDefaultTeams(final List<TeamResponse> defaultTeams) {
      this.defaultTeams = defaultTeams;
      return this;
    }
    @Override
    public void write(final JsonWriter jsonWriter, final GroupResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("id");
      this.idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("name");
      this.nameAdapter.write(jsonWriter, object.name());
      jsonWriter.name("teams");
      this.teamsAdapter.write(jsonWriter, object.teams());
      jsonWriter.endObject();
    }
    @Override
    public GroupResponse read(final JsonReader jsonReader) throws IOException {
      // A JSON null is consumed and yields null, not an object filled with defaults.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      int id = this.defaultId;
      String name1 = this.defaultName;
      List<TeamResponse> teams = this.defaultTeams;
      while (jsonReader.hasNext()) {
        final String _name = jsonReader.nextName();
        // A name goes to a case by its hash and is then confirmed with equals, so another name
        // with the same hash still ends in skipValue. Unknown keys are skipped, and a repeated key
        // overwrites the earlier value, so the last one wins.
        switch (_name.hashCode()) {
          case 3355: {
            if (_name.equals("id")) {
              id = this.idAdapter.read(jsonReader);
              continue;
            }
            jsonReader.skipValue();
            continue;
          }
          case 3373707: {
            if (_name.equals("name")) {
              name1 = this.nameAdapter.read(jsonReader);
              continue;
            }
            jsonReader.skipValue();
            continue;
          }
          case 110234038: {
            if (_name.equals("teams")) {
              teams = this.teamsAdapter.read(jsonReader);
              continue;
            }
            jsonReader.skipValue();
            continue;
          }
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_GroupResponse(id, name1, teams);
    }
  }
}
