/*
 * Final value class plus a Gson TypeAdapter that streams it to and from a JSON object. read seeds
 * each field from a per-adapter default, overwrites it from matching keys, skips unknown keys, and
 * then builds through the null-checking constructor. write always emits all five keys in a fixed
 * order. The defaults are mutable adapter state set through chained setters, and they affect every
 * later read on the same adapter instance.
 */
package com.pellevik.android.onair.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_EventCreateTokenResponse extends $AutoValue_EventCreateTokenResponse {

  /**
   * Only forwards its arguments; all null checks happen in the superclass constructor.
   */
  AutoValue_EventCreateTokenResponse(
      String apiKey,
      String stageToken,
      String stageSessionId,
      String backstageToken,
      String backstageSessionId) {
    super(apiKey, stageToken, stageSessionId, backstageToken, backstageSessionId);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<EventCreateTokenResponse> {
    private final TypeAdapter<String> apiKeyAdapter;
    private final TypeAdapter<String> stageTokenAdapter;
    private final TypeAdapter<String> stageSessionIdAdapter;
    private final TypeAdapter<String> backstageTokenAdapter;
    private final TypeAdapter<String> backstageSessionIdAdapter;
    /**
     * All defaults start as null. A JSON object missing a key therefore ends in the constructor's
     * NullPointerException unless a default was set for that field.
     */
    private String defaultApiKey = null;
    private String defaultStageToken = null;
    private String defaultStageSessionId = null;
    private String defaultBackstageToken = null;
    private String defaultBackstageSessionId = null;

    /**
     * Looks up the same String adapter once per field, so each field has its own reference to it.
     */
    public GsonTypeAdapter(Gson gson) {
      this.apiKeyAdapter = gson.getAdapter(String.class);
      this.stageTokenAdapter = gson.getAdapter(String.class);
      this.stageSessionIdAdapter = gson.getAdapter(String.class);
      this.backstageTokenAdapter = gson.getAdapter(String.class);
      this.backstageSessionIdAdapter = gson.getAdapter(String.class);
    }

    /**
     * Returns this so the setters can be chained. The new value applies to all later reads through
     * this adapter.
     */
    public GsonTypeAdapter setDefaultApiKey(String defaultApiKey) {
      this.defaultApiKey = defaultApiKey;
      return this;
    }

    public GsonTypeAdapter setDefaultStageToken(String defaultStageToken) {
      this.defaultStageToken = defaultStageToken;
      return this;
    }

    public GsonTypeAdapter setDefaultStageSessionId(String defaultStageSessionId) {
      this.defaultStageSessionId = defaultStageSessionId;
      return this;
    }

    public GsonTypeAdapter setDefaultBackstageToken(String defaultBackstageToken) {
      this.defaultBackstageToken = defaultBackstageToken;
      return this;
    }

    public GsonTypeAdapter setDefaultBackstageSessionId(String defaultBackstageSessionId) {
      this.defaultBackstageSessionId = defaultBackstageSessionId;
      return this;
    }

    @Override
    public void write(JsonWriter jsonWriter, EventCreateTokenResponse object) throws IOException {
      // A null object becomes a JSON null rather than an empty object.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("apiKey");
      apiKeyAdapter.write(jsonWriter, object.apiKey());
      jsonWriter.name("stageToken");
      stageTokenAdapter.write(jsonWriter, object.stageToken());
      jsonWriter.name("stageSessionId");
      stageSessionIdAdapter.write(jsonWriter, object.stageSessionId());
      jsonWriter.name("backstageToken");
      backstageTokenAdapter.write(jsonWriter, object.backstageToken());
      // The backstage session id is written under "sessionId", the same key read maps back, so a
      // value written here reads back unchanged.
      jsonWriter.name("sessionId");
      backstageSessionIdAdapter.write(jsonWriter, object.backstageSessionId());
      jsonWriter.endObject();
    }

    @Override
    public EventCreateTokenResponse read(JsonReader jsonReader) throws IOException {
      // A JSON null is consumed and yields null without building an instance.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // The locals start from the defaults, so a key absent from the JSON keeps its default value.
      String apiKey = defaultApiKey;
      String stageToken = defaultStageToken;
      String stageSessionId = defaultStageSessionId;
      String backstageToken = defaultBackstageToken;
      String backstageSessionId = defaultBackstageSessionId;
      while (jsonReader.hasNext()) {
        // Example:
        // {"apiKey":"k","stageToken":"s","stageSessionId":"a","backstageToken":"b","sessionId":"c","x":1}
        // gives backstageSessionId "c" and skips "x". A key spelled "backstageSessionId" is
        // skipped. If a key repeats, the last value wins.
        String _name = jsonReader.nextName();
        switch (_name) {
          case "apiKey": {
            apiKey = apiKeyAdapter.read(jsonReader);
            break;
          }
          case "stageToken": {
            stageToken = stageTokenAdapter.read(jsonReader);
            break;
          }
          case "stageSessionId": {
            stageSessionId = stageSessionIdAdapter.read(jsonReader);
            break;
          }
          case "backstageToken": {
            backstageToken = backstageTokenAdapter.read(jsonReader);
            break;
          }
          case "sessionId": {
            backstageSessionId = backstageSessionIdAdapter.read(jsonReader);
            break;
          }
          default: {
            // Skipping consumes the whole value, including nested objects or arrays, so the next
            // nextName call lands on the following key.
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // A field still null here, whether missing or given as JSON null, makes this constructor
      // throw NullPointerException.
      return new AutoValue_EventCreateTokenResponse(apiKey, stageToken, stageSessionId, backstageToken, backstageSessionId);
    }
  }

}
