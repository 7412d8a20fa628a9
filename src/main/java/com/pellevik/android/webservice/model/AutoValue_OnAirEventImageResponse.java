/*
 * Converts OnAirEventImageResponse values, a pair of string properties, to and from JSON objects
 * with the keys "id" and "url" through Gson's streaming API. read starts from per-adapter defaults
 * that the chained setters can change, replaces them with any values present, skips unknown keys
 * and builds the value through the package-private constructor. write emits both keys, or a JSON
 * null for a null value.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Forwards id and url unchanged to the superclass constructor.
 */
final class AutoValue_OnAirEventImageResponse extends $AutoValue_OnAirEventImageResponse {
    AutoValue_OnAirEventImageResponse(
            final String id,
            final String url) {
        super(id, url);
    }

    public static final class GsonTypeAdapter extends TypeAdapter<OnAirEventImageResponse> {

        private final TypeAdapter<String> idAdapter;
        private final TypeAdapter<String> urlAdapter;
        /**
         * Used when the matching key is absent; both start at null and are read afresh at the
         * start of each read.
         */
        private String defaultId = null;
        private String defaultUrl = null;

        public GsonTypeAdapter(final Gson gson) {
            // Both properties share the String adapter registered in this Gson, so a custom String
            // adapter there affects both.
            idAdapter = gson.getAdapter(String.class);
            urlAdapter = gson.getAdapter(String.class);
        }

        public GsonTypeAdapter setDefaultId(final String defaultId) {
            this.defaultId = defaultId;
            return this;
        }

        public GsonTypeAdapter setDefaultUrl(final String defaultUrl) {
            this.defaultUrl = defaultUrl;
            return this;
        }

        @Override
        public void write(final JsonWriter jsonWriter,
                final OnAirEventImageResponse object) throws IOException {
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
        public OnAirEventImageResponse read(final JsonReader jsonReader) throws IOException {
            // A JSON null gives a null result, mirroring write, and the null token is consumed.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            // For example, {"url":"x"} yields id equal to defaultId (null unless set) and url "x".
            String id = defaultId;
            String url = defaultUrl;
            while (jsonReader.hasNext()) {
                String _name = jsonReader.nextName();
                switch (_name) {
                    case "id": {
                        id = idAdapter.read(jsonReader);
                        // break leaves only the switch; the while loop then reads the next name,
                        // just as continue would.
                        break;
                    }
                    case "url": {
                        url = urlAdapter.read(jsonReader);
                        break;
                    }
                    default: {
                        // The whole value of an unknown key is skipped; as the last case it needs
                        // no break.
                        jsonReader.skipValue();
                    }
                }
            }
            jsonReader.endObject();
            return new AutoValue_OnAirEventImageResponse(id, url);
        }

    }

}
