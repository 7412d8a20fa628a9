/*
 * Converts QueryUserResponse to and from a JSON object holding one key, users, whose value is a
 * list of UserResponse handled by a list adapter from the given Gson. read falls back to a default
 * list when the key is absent and skips every other key. write emits the users key, and a JSON
 * null maps to a Java null each way.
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

final class AutoValue_QueryUserResponse extends $AutoValue_QueryUserResponse {

  AutoValue_QueryUserResponse(
      List<UserResponse> users) {
    super(users);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<QueryUserResponse> {
    private final TypeAdapter<List<UserResponse>> usersAdapter;
    /**
     * When the users key is absent, read yields the immutable list from Collections.emptyList
     * rather than null. An explicit "users": null still gives null, because Gson's collection
     * adapter returns null for a JSON null.
     */
    private List<UserResponse> defaultUsers = Collections.emptyList();

    public GsonTypeAdapter(Gson gson) {
      // The anonymous TypeToken subclass keeps the element type, so the returned adapter reads
      // each element with the adapter for UserResponse; a List.class lookup could not carry that
      // type.
      this.usersAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {});
    }

    @Override
    @SuppressWarnings("unchecked")
    public void write(JsonWriter jsonWriter, QueryUserResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("users");
      usersAdapter.write(jsonWriter, object.users());
      jsonWriter.endObject();
    }

    @Override
    @SuppressWarnings("unchecked")
    public QueryUserResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      List<UserResponse> defaultUsers = this.defaultUsers;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "users": {
            defaultUsers = usersAdapter.read(jsonReader);
            break;
          }
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_QueryUserResponse(
          defaultUsers);
    }

    public GsonTypeAdapter setDefaultUsers(List<UserResponse> defaultUsers) {
      this.defaultUsers = defaultUsers;
      return this;
    }
  }
}
