/*
 * Converts NotificationIndicatorResponse values to and from a JSON object with the keys "count",
 * "id", "image_url", "p1", "last_modified", "date", "message" and "type". The nested
 * GsonTypeAdapter takes a delegate adapter per field from Gson at construction. The "type" value
 * goes through whatever adapter Gson supplies for NotificationType. read starts from per-field
 * defaults set through the chained setters, replaces them with the values of matching keys and
 * skips everything else. write emits all eight keys in a fixed order.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_NotificationIndicatorResponse extends $AutoValue_NotificationIndicatorResponse {
  /**
   * The parameter order matches both the locals in read and the call at its end; reordering one
   * without the others would put values into the wrong fields wherever the types match, such as
   * count and id.
   */
  AutoValue_NotificationIndicatorResponse(
      final int count,
      final int id,
      final String imageUrl,
      final String p1,
      final String lastModified,
      final String date,
      final String message,
      final NotificationType type) {
    super(count, id, imageUrl, p1, lastModified, date, message, type);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<NotificationIndicatorResponse> {
    private final TypeAdapter<Integer> countAdapter;
    private final TypeAdapter<Integer> idAdapter;
    private final TypeAdapter<String> imageUrlAdapter;
    private final TypeAdapter<String> p1Adapter;
    private final TypeAdapter<String> lastModifiedAdapter;
    private final TypeAdapter<String> dateAdapter;
    private final TypeAdapter<String> messageAdapter;
    private final TypeAdapter<NotificationType> typeAdapter;
    /**
     * Count and id default to 0 and every reference field, type included, to null. The setters
     * change these for all later reads on this adapter.
     */
    private int defaultCount = 0;
    private int defaultId = 0;
    private String defaultImageUrl = null;
    private String defaultP1 = null;
    private String defaultLastModified = null;
    private String defaultDate = null;
    private String defaultMessage = null;
    private NotificationType defaultType = null;
    public GsonTypeAdapter(final Gson gson) {
      this.countAdapter = gson.getAdapter(Integer.class);
      this.idAdapter = gson.getAdapter(Integer.class);
      this.imageUrlAdapter = gson.getAdapter(String.class);
      this.p1Adapter = gson.getAdapter(String.class);
      this.lastModifiedAdapter = gson.getAdapter(String.class);
      this.dateAdapter = gson.getAdapter(String.class);
      this.messageAdapter = gson.getAdapter(String.class);
      // NotificationType is serialized by the adapter Gson resolves for that class, so how "type"
      // looks in the JSON depends on that adapter, not on this class.
      this.typeAdapter = gson.getAdapter(NotificationType.class);
    }
    public GsonTypeAdapter setDefaultCount(final int defaultCount) {
      this.defaultCount = defaultCount;
      return this;
    }
    public GsonTypeAdapter setDefaultId(final int defaultId) {
      this.defaultId = defaultId;
      return this;
    }
    public GsonTypeAdapter setDefaultImageUrl(final String defaultImageUrl) {
      this.defaultImageUrl = defaultImageUrl;
      return this;
    }
    public GsonTypeAdapter setDefaultP1(final String defaultP1) {
      this.defaultP1 = defaultP1;
      return this;
    }
    public GsonTypeAdapter setDefaultLastModified(final String defaultLastModified) {
      this.defaultLastModified = defaultLastModified;
      return this;
    }
    public GsonTypeAdapter setDefaultDate(final String defaultDate) {
      this.defaultDate = defaultDate;
      return this;
    }
    public GsonTypeAdapter setDefaultMessage(final String defaultMessage) {
      this.defaultMessage = defaultMessage;
      return this;
    }
    public GsonTypeAdapter setDefaultType(final NotificationType defaultType) {
      this.defaultType = defaultType;
      return this;
    }
    @Override
    public void write(final JsonWriter jsonWriter, final NotificationIndicatorResponse object) throws IOException {
      // A null object becomes a JSON null with no braces.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("count");
      this.countAdapter.write(jsonWriter, object.count());
      jsonWriter.name("id");
      this.idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("image_url");
      this.imageUrlAdapter.write(jsonWriter, object.imageUrl());
      jsonWriter.name("p1");
      this.p1Adapter.write(jsonWriter, object.p1());
      jsonWriter.name("last_modified");
      this.lastModifiedAdapter.write(jsonWriter, object.lastModified());
      jsonWriter.name("date");
      this.dateAdapter.write(jsonWriter, object.date());
      jsonWriter.name("message");
      this.messageAdapter.write(jsonWriter, object.message());
      jsonWriter.name("type");
      this.typeAdapter.write(jsonWriter, object.type());
      jsonWriter.endObject();
    }
    @Override
    public NotificationIndicatorResponse read(final JsonReader jsonReader) throws IOException {
      // A JSON null is consumed and returns null instead of an object filled with defaults.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Each read copies the defaults anew, so one read never sees values parsed by another. With
      // {"count":4,"type":null} count becomes 4, id stays 0, and type is set to whatever the
      // NotificationType adapter returns for null.
      int count = this.defaultCount;
      int id = this.defaultId;
      String imageUrl = this.defaultImageUrl;
      String p1 = this.defaultP1;
      String lastModified = this.defaultLastModified;
      String date = this.defaultDate;
      String message = this.defaultMessage;
      NotificationType type = this.defaultType;
      while (jsonReader.hasNext()) {
        final String _name = jsonReader.nextName();
        // Keys are matched as exact strings in any order, and a repeated key leaves the last
        // value. Unmatched keys fall to the default branch, which skips their values, nested
        // structures included.
        switch (_name) {
          case "count": {
            count = this.countAdapter.read(jsonReader);
            break;
          }
          case "id": {
            id = this.idAdapter.read(jsonReader);
            break;
          }
          case "image_url": {
            imageUrl = this.imageUrlAdapter.read(jsonReader);
            break;
          }
          case "p1": {
            p1 = this.p1Adapter.read(jsonReader);
            break;
          }
          case "last_modified": {
            lastModified = this.lastModifiedAdapter.read(jsonReader);
            break;
          }
          case "date": {
            date = this.dateAdapter.read(jsonReader);
            break;
          }
          case "message": {
            message = this.messageAdapter.read(jsonReader);
            break;
          }
          case "type": {
            type = this.typeAdapter.read(jsonReader);
            break;
          }
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // The closing brace must be consumed here so the reader ends just after this object.
      jsonReader.endObject();
      return new AutoValue_NotificationIndicatorResponse(count, id, imageUrl, p1, lastModified, date, message, type);
    }
  }
}
