/*
 * Reads and writes a JSON object with a single slug field through a Gson TypeAdapter nested in the
 * concrete value class. read returns null for a JSON null. Otherwise it takes slug from the slug
 * key, or from a settable default, and ignores any other key.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_VanitySlugResponse extends $AutoValue_VanitySlugResponse {

  AutoValue_VanitySlugResponse(final String slug) {
    super(slug);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<VanitySlugResponse> {

    private final TypeAdapter<String> slugAdapter;
    /**
     * Stays null unless setDefaultSlug is called, so an object without a slug key yields a result
     * whose slug is null.
     */
    private String defaultSlug = null;

    public GsonTypeAdapter(final Gson gson) {
      slugAdapter = gson.getAdapter(String.class);
    }

    public GsonTypeAdapter setDefaultSlug(final String defaultSlug) {
      this.defaultSlug = defaultSlug;
      return this;
    }

    /**
     * Emits {"slug":value}, and a null response becomes a JSON null.
     */
    @Override
    public void write(final JsonWriter jsonWriter, final VanitySlugResponse object)
        throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("slug");
      slugAdapter.write(jsonWriter, object.slug());
      jsonWriter.endObject();
    }

    @Override
    public VanitySlugResponse read(final JsonReader jsonReader) throws IOException {
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      String slug = defaultSlug;
      // Example: {"slug":"x","id":3} yields slug "x", with id skipped by the default case.
      while (jsonReader.hasNext()) {
        switch (jsonReader.nextName()) {
          case "slug": {
            slug = this.slugAdapter.read(jsonReader);
            continue;
          }
          default:
            jsonReader.skipValue();
        }
      }
      jsonReader.endObject();
      return new AutoValue_VanitySlugResponse(slug);
    }
  }
}
