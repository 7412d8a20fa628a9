/*
 * Converts team records to and from JSON objects through a Gson TypeAdapter nested in the concrete
 * value class. The constructor asks the supplied Gson for one Integer or String adapter per field.
 * write then emits every field under its snake_case key. read starts each field from a
 * configurable default and overwrites it with whichever keys appear. Defaults must be set through
 * the chained setters before read is called, because read copies them once at its start, and they
 * never affect write. The finished values are passed by position to the constructor, so the
 * argument order must match the superclass's.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Concrete value type that read instantiates; it does nothing but forward its twelve values, in
 * declared order, to $AutoValue_TeamResponse.
 */
final class AutoValue_TeamResponse extends $AutoValue_TeamResponse {

  AutoValue_TeamResponse(
      final int id,
      final int tagId,
      final String name,
      final String nickName,
      final String cheer,
      final String imageUrl,
      final String organization,
      final String sport,
      final String primaryColor,
      final String secondaryColor,
      final String accentColor1,
      final String accentColor2) {
    super(id, tagId, name, nickName, cheer, imageUrl, organization, sport, primaryColor,
        secondaryColor, accentColor1, accentColor2);
  }

  /**
   * Setters change this instance and return it, so defaults can be chained right after
   * construction, for example new GsonTypeAdapter(gson).setDefaultId(-1).setDefaultSport("none").
   */
  public static final class GsonTypeAdapter extends TypeAdapter<TeamResponse> {

    /**
     * Both int fields use Integer adapters, so their values are boxed on write and unboxed on
     * read.
     */
    private final TypeAdapter<Integer> idAdapter;
    private final TypeAdapter<Integer> tagIdAdapter;
    private final TypeAdapter<String> nameAdapter;
    private final TypeAdapter<String> nickNameAdapter;
    private final TypeAdapter<String> cheerAdapter;
    private final TypeAdapter<String> imageUrlAdapter;
    private final TypeAdapter<String> organizationAdapter;
    private final TypeAdapter<String> sportAdapter;
    private final TypeAdapter<String> primaryColorAdapter;
    private final TypeAdapter<String> secondaryColorAdapter;
    private final TypeAdapter<String> accentColor1Adapter;
    private final TypeAdapter<String> accentColor2Adapter;
    /**
     * Fallbacks for keys absent from the input: 0 for the two ints and null for every String,
     * unless a setter replaced them.
     */
    private int defaultId = 0;
    private int defaultTagId = 0;
    private String defaultName = null;
    private String defaultNickName = null;
    private String defaultCheer = null;
    private String defaultImageUrl = null;
    private String defaultOrganization = null;
    private String defaultSport = null;
    private String defaultPrimaryColor = null;
    private String defaultSecondaryColor = null;
    private String defaultAccentColor1 = null;
    private String defaultAccentColor2 = null;

    /**
     * Resolves all delegates once, from the given Gson, so any adapter registered there for
     * Integer or String also governs these fields.
     */
    public GsonTypeAdapter(final Gson gson) {
      idAdapter = gson.getAdapter(Integer.class);
      tagIdAdapter = gson.getAdapter(Integer.class);
      nameAdapter = gson.getAdapter(String.class);
      nickNameAdapter = gson.getAdapter(String.class);
      cheerAdapter = gson.getAdapter(String.class);
      imageUrlAdapter = gson.getAdapter(String.class);
      organizationAdapter = gson.getAdapter(String.class);
      sportAdapter = gson.getAdapter(String.class);
      primaryColorAdapter = gson.getAdapter(String.class);
      secondaryColorAdapter = gson.getAdapter(String.class);
      accentColor1Adapter = gson.getAdapter(String.class);
      accentColor2Adapter = gson.getAdapter(String.class);
    }

    /**
     * Each setter changes only what later read calls use for a missing key; objects already
     * returned keep their values.
     */
    public GsonTypeAdapter setDefaultId(final int defaultId) {
      this.defaultId = defaultId;
      return this;
    }

    public GsonTypeAdapter setDefaultTagId(final int defaultTagId) {
      this.defaultTagId = defaultTagId;
      return this;
    }

    public GsonTypeAdapter setDefaultName(final String defaultName) {
      this.defaultName = defaultName;
      return this;
    }

    public GsonTypeAdapter setDefaultNickName(final String defaultNickName) {
      this.defaultNickName = defaultNickName;
      return this;
    }

    public GsonTypeAdapter setDefaultCheer(final String defaultCheer) {
      this.defaultCheer = defaultCheer;
      return this;
    }

    public GsonTypeAdapter setDefaultImageUrl(final String defaultImageUrl) {
      this.defaultImageUrl = defaultImageUrl;
      return this;
    }

    public GsonTypeAdapter setDefaultOrganization(final String defaultOrganization) {
      this.defaultOrganization = defaultOrganization;
      return this;
    }

    public GsonTypeAdapter setDefaultSport(final String defaultSport) {
      this.defaultSport = defaultSport;
      return this;
    }

    public GsonTypeAdapter setDefaultPrimaryColor(final String defaultPrimaryColor) {
      this.defaultPrimaryColor = defaultPrimaryColor;
      return this;
    }

    public GsonTypeAdapter setDefaultSecondaryColor(final String defaultSecondaryColor) {
      this.defaultSecondaryColor = defaultSecondaryColor;
      return this;
    }

    public GsonTypeAdapter setDefaultAccentColor1(final String defaultAccentColor1) {
      this.defaultAccentColor1 = defaultAccentColor1;
      return this;
    }

    public GsonTypeAdapter setDefaultAccentColor2(final String defaultAccentColor2) {
      this.defaultAccentColor2 = defaultAccentColor2;
      return this;
    }

    /**
     * Writes all twelve keys in a fixed order, including those whose value is null; whether null
     * members appear in the output depends on the JsonWriter's serializeNulls setting.
     */
    @Override
    public void write(final JsonWriter jsonWriter, final TeamResponse object) throws IOException {
      // A null team becomes a JSON null rather than an empty object, which matches the NULL branch
      // of read.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("id");
      idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("tag_id");
      tagIdAdapter.write(jsonWriter, object.tagId());
      jsonWriter.name("name");
      nameAdapter.write(jsonWriter, object.name());
      // From here on some keys differ from member names: nickName maps to nickname, accentColor1
      // to accent1_color and accentColor2 to accent2_color. read matches the same strings, so a
      // round trip keeps every field.
      jsonWriter.name("nickname");
      nickNameAdapter.write(jsonWriter, object.nickName());
      jsonWriter.name("cheer");
      cheerAdapter.write(jsonWriter, object.cheer());
      jsonWriter.name("image_url");
      imageUrlAdapter.write(jsonWriter, object.imageUrl());
      jsonWriter.name("organization");
      organizationAdapter.write(jsonWriter, object.organization());
      jsonWriter.name("sport");
      sportAdapter.write(jsonWriter, object.sport());
      jsonWriter.name("primary_color");
      primaryColorAdapter.write(jsonWriter, object.primaryColor());
      jsonWriter.name("secondary_color");
      secondaryColorAdapter.write(jsonWriter, object.secondaryColor());
      jsonWriter.name("accent1_color");
      accentColor1Adapter.write(jsonWriter, object.accentColor1());
      jsonWriter.name("accent2_color");
      accentColor2Adapter.write(jsonWriter, object.accentColor2());
      jsonWriter.endObject();
    }

    /**
     * Accepts keys in any order, and a key given twice keeps its last value; for example
     * {"id":1,"id":2} yields id 2.
     */
    @Override
    public TeamResponse read(final JsonReader jsonReader) throws IOException {
      // Consumes the null token, leaving the reader past it, and returns null instead of a team.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Locals are seeded from the current defaults, so a missing key keeps its default; for
      // example {"id":7} gives id 7 while sport stays defaultSport.
      int id = defaultId;
      int tagId = defaultTagId;
      String name = defaultName;
      String nickName = defaultNickName;
      String cheer = defaultCheer;
      String imageUrl = defaultImageUrl;
      String organization = defaultOrganization;
      String sport = defaultSport;
      String primaryColor = defaultPrimaryColor;
      String secondaryColor = defaultSecondaryColor;
      String accentColor1 = defaultAccentColor1;
      String accentColor2 = defaultAccentColor2;
      while (jsonReader.hasNext()) {
        // continue in each case jumps to the next while iteration rather than only leaving the
        // switch; the default case reaches the loop end on its own.
        switch (jsonReader.nextName()) {
          case "id": {
            // The delegate's Integer is unboxed into the int local, so the value under id must be
            // a number, not null.
            id = this.idAdapter.read(jsonReader);
            continue;
          }
          case "tag_id": {
            tagId = this.tagIdAdapter.read(jsonReader);
            continue;
          }
          case "name": {
            name = this.nameAdapter.read(jsonReader);
            continue;
          }
          case "nickname": {
            nickName = this.nickNameAdapter.read(jsonReader);
            continue;
          }
          case "cheer": {
            cheer = this.cheerAdapter.read(jsonReader);
            continue;
          }
          case "image_url": {
            imageUrl = this.imageUrlAdapter.read(jsonReader);
            continue;
          }
          case "organization": {
            organization = this.organizationAdapter.read(jsonReader);
            continue;
          }
          case "sport": {
            sport = this.sportAdapter.read(jsonReader);
            continue;
          }
          case "primary_color": {
            primaryColor = this.primaryColorAdapter.read(jsonReader);
            continue;
          }
          case "secondary_color": {
            secondaryColor = this.secondaryColorAdapter.read(jsonReader);
            continue;
          }
          case "accent1_color": {
            accentColor1 = this.accentColor1Adapter.read(jsonReader);
            continue;
          }
          case "accent2_color": {
            accentColor2 = this.accentColor2Adapter.read(jsonReader);
            continue;
          }
          // An unrecognised key has its whole value skipped, nested objects and arrays included,
          // so the reader stays aligned on the next name.
          default:
            jsonReader.skipValue();
        }
      }
      // Consumes the closing brace, so read returns only after the whole object has been read.
      jsonReader.endObject();
      return new AutoValue_TeamResponse(id, tagId, name, nickName, cheer, imageUrl, organization,
          sport, primaryColor, secondaryColor, accentColor1, accentColor2);
    }
  }
}
