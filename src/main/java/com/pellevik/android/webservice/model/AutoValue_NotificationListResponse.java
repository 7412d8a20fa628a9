/*
 * Converts NotificationListResponse values to and from a JSON object holding a list of
 * NotificationResponse items and two page path strings. The JSON keys are "notifications", "next"
 * and "prev", and the last two map to nextPagePath and previousPagePath. The nested
 * GsonTypeAdapter gets its delegates from Gson at construction. read seeds each field from a
 * default that the chained setters can change, and write emits the three keys in a fixed order.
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

final class AutoValue_NotificationListResponse extends $AutoValue_NotificationListResponse {
  AutoValue_NotificationListResponse(
      final List<NotificationResponse> notifications,
      final String nextPagePath,
      final String previousPagePath) {
    super(notifications, nextPagePath, previousPagePath);
  }

  public static final class GsonTypeAdapter extends TypeAdapter<NotificationListResponse> {
    private final TypeAdapter<List<NotificationResponse>> notificationsAdapter;
    private final TypeAdapter<String> nextPagePathAdapter;
    private final TypeAdapter<String> previousPagePathAdapter;
    /**
     * Without a "notifications" key the list is this immutable empty list, not null; the two page
     * paths default to null.
     */
    private List<NotificationResponse> defaultNotifications = Collections.emptyList();
    private String defaultNextPagePath = null;
    private String defaultPreviousPagePath = null;
    public GsonTypeAdapter(final Gson gson) {
      // The TypeToken subclass keeps the NotificationResponse element type, so each list item is
      // parsed by that type's adapter.
      this.notificationsAdapter = gson.getAdapter(new TypeToken<List<NotificationResponse>>() {});
      this.nextPagePathAdapter = gson.getAdapter(String.class);
      this.previousPagePathAdapter = gson.getAdapter(String.class);
    }
    public GsonTypeAdapter setDefaultNotifications(final List<NotificationResponse> defaultNotifications) {
      this.defaultNotifications = defaultNotifications;
      return this;
    }
    public GsonTypeAdapter setDefaultNextPagePath(final String defaultNextPagePath) {
      this.defaultNextPagePath = defaultNextPagePath;
      return this;
    }
    public GsonTypeAdapter setDefaultPreviousPagePath(final String defaultPreviousPagePath) {
      this.defaultPreviousPagePath = defaultPreviousPagePath;
      return this;
    }
    @Override
    public void write(final JsonWriter jsonWriter, final NotificationListResponse object) throws IOException {
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      jsonWriter.beginObject();
      jsonWriter.name("notifications");
      this.notificationsAdapter.write(jsonWriter, object.notifications());
      // "next" and "prev" are the keys read looks for, so the two page paths can be read back
      // after being written.
      jsonWriter.name("next");
      this.nextPagePathAdapter.write(jsonWriter, object.nextPagePath());
      jsonWriter.name("prev");
      this.previousPagePathAdapter.write(jsonWriter, object.previousPagePath());
      jsonWriter.endObject();
    }
    @Override
    public NotificationListResponse read(final JsonReader jsonReader) throws IOException {
      // A JSON null is consumed and returns null.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      List<NotificationResponse> notifications = this.defaultNotifications;
      String nextPagePath = this.defaultNextPagePath;
      String previousPagePath = this.defaultPreviousPagePath;
      while (jsonReader.hasNext()) {
        final String _name = jsonReader.nextName();
        // A name is matched by its hash and then checked with equals; a name with the same hash
        // but different text is skipped, like any unknown key. For example
        // {"next":"/p2","extra":1} sets nextPagePath to "/p2", skips "extra" and leaves the list
        // empty and previousPagePath null.
        switch (_name.hashCode()) {
          case 1272354024: {
            if (_name.equals("notifications")) {
              notifications = this.notificationsAdapter.read(jsonReader);
              continue;
            }
            jsonReader.skipValue();
            continue;
          }
          case 3377907: {
            if (_name.equals("next")) {
              nextPagePath = this.nextPagePathAdapter.read(jsonReader);
              continue;
            }
            jsonReader.skipValue();
            continue;
          }
          case 3449395: {
            if (_name.equals("prev")) {
              previousPagePath = this.previousPagePathAdapter.read(jsonReader);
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
      // Consumes the closing brace so the caller's reader sits just past this object.
      jsonReader.endObject();
      return new AutoValue_NotificationListResponse(notifications, nextPagePath, previousPagePath);
    }
  }
}
