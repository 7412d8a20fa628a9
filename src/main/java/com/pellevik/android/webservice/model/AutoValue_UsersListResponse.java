/*
 * Converts a response made of five lists of users to and from JSON through a nested Gson
 * TypeAdapter. Each list is handled by an adapter obtained from Gson for List<UserResponse>, so
 * the elements pass through whatever UserResponse adapter that Gson provides. Every list falls
 * back to an empty list when its key is absent, so a missing key still yields a list. A key whose
 * value is JSON null reads as null through Gson's collection adapter.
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

final class AutoValue_UsersListResponse extends $AutoValue_UsersListResponse {

  AutoValue_UsersListResponse(
      final List<UserResponse> globalBrands,
      final List<UserResponse> teamUsers,
      final List<UserResponse> tagBrands,
      final List<UserResponse> tagUsers,
      final List<UserResponse> users) {
    super(globalBrands, teamUsers, tagBrands, tagUsers, users);
  }

  /**
   * Keeps five delegates of the same type, one per field, so each key is read and written
   * independently.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<UsersListResponse> {

    private final TypeAdapter<List<UserResponse>> globalBrandsAdapter;
    private final TypeAdapter<List<UserResponse>> teamUsersAdapter;
    private final TypeAdapter<List<UserResponse>> tagBrandsAdapter;
    private final TypeAdapter<List<UserResponse>> tagUsersAdapter;
    private final TypeAdapter<List<UserResponse>> usersAdapter;
    /**
     * Collections.emptyList() is immutable, and the same instance is handed to every result that
     * lacks the key, so callers must not add to these lists.
     */
    private List<UserResponse> defaultGlobalBrands = Collections.emptyList();
    private List<UserResponse> defaultTeamUsers = Collections.emptyList();
    private List<UserResponse> defaultTagBrands = Collections.emptyList();
    private List<UserResponse> defaultTagUsers = Collections.emptyList();
    private List<UserResponse> defaultUsers = Collections.emptyList();

    public GsonTypeAdapter(final Gson gson) {
      // An anonymous TypeToken subclass captures the generic type List<UserResponse>, which a
      // plain class literal cannot express, so Gson knows the element type.
      globalBrandsAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {
      });
      teamUsersAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {
      });
      tagBrandsAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {
      });
      tagUsersAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {
      });
      usersAdapter = gson.getAdapter(new TypeToken<List<UserResponse>>() {
      });
    }

    /**
     * A setter can replace the empty-list fallback, even with null, and that value then reaches
     * every result read afterwards that lacks the key.
     */
    public GsonTypeAdapter setDefaultGlobalBrands(final List<UserResponse> defaultGlobalBrands) {
      this.defaultGlobalBrands = defaultGlobalBrands;
      return this;
    }

    public GsonTypeAdapter setDefaultTeamUsers(final List<UserResponse> defaultTeamUsers) {
      this.defaultTeamUsers = defaultTeamUsers;
      return this;
    }

    public GsonTypeAdapter setDefaultTagBrands(final List<UserResponse> defaultTagBrands) {
      this.defaultTagBrands = defaultTagBrands;
      return this;
    }

    public GsonTypeAdapter setDefaultTagUsers(final List<UserResponse> defaultTagUsers) {
      this.defaultTagUsers = defaultTagUsers;
      return this;
    }

    public GsonTypeAdapter setDefaultUsers(final List<UserResponse> defaultUsers) {
      this.defaultUsers = defaultUsers;
      return this;
    }

    /**
     * Writes all five keys in a fixed order; each delegate writes its list as a JSON array, or as
     * null when the list is null.
     */
    @Override
    public void write(final JsonWriter jsonWriter, final UsersListResponse object)
        throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("global_brands");
      globalBrandsAdapter.write(jsonWriter, object.globalBrands());
      jsonWriter.name("team_users");
      teamUsersAdapter.write(jsonWriter, object.teamUsers());
      jsonWriter.name("tag_brands");
      tagBrandsAdapter.write(jsonWriter, object.tagBrands());
      jsonWriter.name("tag_users");
      tagUsersAdapter.write(jsonWriter, object.tagUsers());
      jsonWriter.name("users");
      usersAdapter.write(jsonWriter, object.users());
      jsonWriter.endObject();
    }

    @Override
    public UsersListResponse read(final JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Example: {"users":[{"id":"a"}]} gives users one element, while the other four fields keep
      // the current defaults, empty lists unless changed.
      List<UserResponse> globalBrands = defaultGlobalBrands;
      List<UserResponse> teamUsers = defaultTeamUsers;
      List<UserResponse> tagBrands = defaultTagBrands;
      List<UserResponse> tagUsers = defaultTagUsers;
      List<UserResponse> users = defaultUsers;
      while (jsonReader.hasNext()) {
        switch (jsonReader.nextName()) {
          case "global_brands": {
            globalBrands = this.globalBrandsAdapter.read(jsonReader);
            continue;
          }
          case "team_users": {
            teamUsers = this.teamUsersAdapter.read(jsonReader);
            continue;
          }
          case "tag_brands": {
            tagBrands = this.tagBrandsAdapter.read(jsonReader);
            continue;
          }
          case "tag_users": {
            tagUsers = this.tagUsersAdapter.read(jsonReader);
            continue;
          }
          case "users": {
            users = this.usersAdapter.read(jsonReader);
            continue;
          }
          // Unknown keys, such as a sixth list, are skipped whole so the next name can be read.
          default:
            jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      // The lists are passed in constructor order, globalBrands first, whatever order the keys
      // had.
      return new AutoValue_UsersListResponse(globalBrands, teamUsers, tagBrands, tagUsers, users);
    }
  }
}
