/*
 * Provides the concrete crew response and a Gson TypeAdapter for it. It covers the followed,
 * followers and blocked user lists plus a next-page path under the JSON key next. The adapter gets
 * a list adapter for each list field via TypeToken, and a string adapter for the path, from the
 * Gson it is given. read starts each field from its default, replaces those whose keys appear,
 * skips the rest and passes the four values to the constructor; write does the reverse in a fixed
 * key order.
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

final class AutoValue_CrewResponse extends $AutoValue_CrewResponse {

  AutoValue_CrewResponse(
      List<UserResponse> followed,
      List<UserResponse> followers,
      List<UserResponse> blocked,
      String nextPagePath) {
    super(followed, followers, blocked, nextPagePath);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<CrewResponse> {

    private final TypeAdapter<List<UserResponse>> followedAdapter;
    private final TypeAdapter<List<UserResponse>> followersAdapter;
    private final TypeAdapter<List<UserResponse>> blockedAdapter;
    private final TypeAdapter<String> nextPagePathAdapter;
    /**
     * Defaults start as null. If a key is missing from the JSON and no default was set, the
     * constructor receives null for that field.
     */
    private List<UserResponse> defaultFollowed = null;
    private List<UserResponse> defaultFollowers = null;
    private List<UserResponse> defaultBlocked = null;
    private String defaultNextPagePath = null;

    public GsonTypeAdapter(Gson gson) {
      // An anonymous TypeToken subclass captures the generic type List<UserResponse>, which a
      // plain class literal cannot express. This lets Gson pick an adapter that reads each element
      // as a UserResponse.
      this.followedAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {});
      this.followersAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {});
      this.blockedAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {});
      this.nextPagePathAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultFollowed(List<UserResponse> defaultFollowed) {
      this.defaultFollowed = defaultFollowed;
      return this;
    }

    public GsonTypeAdapter setDefaultFollowers(List<UserResponse> defaultFollowers) {
      this.defaultFollowers = defaultFollowers;
      return this;
    }

    public GsonTypeAdapter setDefaultBlocked(List<UserResponse> defaultBlocked) {
      this.defaultBlocked = defaultBlocked;
      return this;
    }

    public GsonTypeAdapter setDefaultNextPagePath(String defaultNextPagePath) {
      this.defaultNextPagePath = defaultNextPagePath;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, CrewResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("followed");
      followedAdapter.write(jsonWriter, object.followed());
      jsonWriter.name("followers");
      followersAdapter.write(jsonWriter, object.followers());
      jsonWriter.name("blocked");
      blockedAdapter.write(jsonWriter, object.blocked());
      // nextPagePath is written under next, the same key read expects, so written output reads
      // back into the same fields.
      jsonWriter.name("next");
      nextPagePathAdapter.write(jsonWriter, object.nextPagePath());
      jsonWriter.endObject();
    }

    @Override
    public CrewResponse read(JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      List<UserResponse> followed = defaultFollowed;
      List<UserResponse> followers = defaultFollowers;
      List<UserResponse> blocked = defaultBlocked;
      String nextPagePath = defaultNextPagePath;
      // The loop consumes name/value pairs until the object ends; an empty object {} leaves all
      // four values at their defaults.
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        switch (_name) {
          case "followed": {
            followed = followedAdapter.read(jsonReader);
            break;
          }
          case "followers": {
            followers = followersAdapter.read(jsonReader);
            break;
          }
          case "blocked": {
            blocked = blockedAdapter.read(jsonReader);
            break;
          }
          case "next": {
            nextPagePath = nextPagePathAdapter.read(jsonReader);
            break;
          }
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      return new AutoValue_CrewResponse(followed, followers, blocked, nextPagePath);
    }
  }
}
