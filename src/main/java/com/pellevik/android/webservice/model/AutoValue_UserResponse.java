/*
 * Converts user records to and from JSON with a Gson TypeAdapter nested in the concrete value
 * class. The constructor fetches delegates from Gson. write emits six keys in a fixed order. read
 * starts from settable defaults and overwrites them with whichever keys it finds, skipping the
 * rest. The fields mix Strings, a UserType and an int score.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_UserResponse extends $AutoValue_UserResponse {

  AutoValue_UserResponse(final String imageUrl,
      final String headerLine,
      final String id,
      final String name,
      final UserType type,
      final int score) {
    super(imageUrl, headerLine, id, name, type, score);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<UserResponse> {

    private final TypeAdapter<String> imageUrlAdapter;
    private final TypeAdapter<String> headerLineAdapter;
    private final TypeAdapter<String> idAdapter;
    private final TypeAdapter<String> nameAdapter;
    /**
     * The UserType delegate is whatever the Gson instance supplies for that type, so the JSON form
     * of type, on both write and read, is decided outside this class.
     */
    private final TypeAdapter<UserType> typeAdapter;
    private final TypeAdapter<Integer> scoreAdapter;
    private String defaultImageUrl = null;
    private String defaultHeaderLine = null;
    private String defaultId = null;
    private String defaultName = null;
    private UserType defaultType = null;
    /**
     * A missing score reads as 0 and a missing type as null, unless the setters change them.
     */
    private int defaultScore = 0;

    public GsonTypeAdapter(final Gson gson) {
      imageUrlAdapter = gson.getAdapter(String.class);
      headerLineAdapter = gson.getAdapter(String.class);
      idAdapter = gson.getAdapter(String.class);
      nameAdapter = gson.getAdapter(String.class);
      typeAdapter = gson.getAdapter(UserType.class);
      scoreAdapter = gson.getAdapter(Integer.class);
    }

    public GsonTypeAdapter setDefaultImageUrl(final String defaultImageUrl) {
      this.defaultImageUrl = defaultImageUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultHeaderLine(final String defaultHeaderLine) {
      this.defaultHeaderLine = defaultHeaderLine;
      return this;
    }

    public GsonTypeAdapter setDefaultId(final String defaultId) {
      this.defaultId = defaultId;
      return this;
    }

    public GsonTypeAdapter setDefaultName(final String defaultName) {
      this.defaultName = defaultName;
      return this;
    }

    public GsonTypeAdapter setDefaultType(final UserType defaultType) {
      this.defaultType = defaultType;
      return this;
    }

    public GsonTypeAdapter setDefaultScore(final int defaultScore) {
      this.defaultScore = defaultScore;
      return this;
    }

    @Override
    public void write(final JsonWriter jsonWriter, final UserResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("image_url");
      imageUrlAdapter.write(jsonWriter, object.imageUrl());
      // The member headerLine travels under the key headline, and read matches the same string.
      jsonWriter.name("headline");
      headerLineAdapter.write(jsonWriter, object.headerLine());
      jsonWriter.name("id");
      idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.name());
      jsonWriter.name("type");
      typeAdapter.write(jsonWriter, object.type());
      jsonWriter.name("score");
      scoreAdapter.write(jsonWriter, object.score());
      jsonWriter.endObject();
    }

    @Override
    public UserResponse read(final JsonReader jsonReader) throws IOException {
      // Consumes a JSON null and returns null instead of a user.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String imageUrl = defaultImageUrl;
      String headerLine = defaultHeaderLine;
      String id = defaultId;
      String name = defaultName;
      UserType type = defaultType;
      // Example: {"id":"a1","extra":true} yields id "a1", with extra skipped and every other
      // field, score included, at its current default.
      int score = defaultScore;
      while (jsonReader.hasNext()) {
        switch (jsonReader.nextName()) {
          case "image_url": {
            imageUrl = this.imageUrlAdapter.read(jsonReader);
            continue;
          }
          case "headline": {
            headerLine = this.headerLineAdapter.read(jsonReader);
            continue;
          }
          case "id": {
            id = this.idAdapter.read(jsonReader);
            continue;
          }
          case "name": {
            name = this.nameAdapter.read(jsonReader);
            continue;
          }
          case "type": {
            type = this.typeAdapter.read(jsonReader);
            continue;
          }
          case "score": {
            // Unboxed into the int local, so score must be a number rather than null in the input.
            score = this.scoreAdapter.read(jsonReader);
            continue;
          }
          default:
            jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      // Arguments follow the constructor's order, imageUrl first, whatever order the keys had in
      // the input.
      return new AutoValue_UserResponse(imageUrl, headerLine, id, name, type, score);
    }
  }
}
