/*
 * Converts NotificationResponse values to and from JSON objects with Gson's streaming API. The
 * nested adapter gets one delegate adapter per property from the Gson instance when it is built.
 * On writing, it puts every property under a fixed JSON key. On reading, it starts each property
 * from a configurable default, overwrites it with any matching key it finds, and builds the value
 * through the package-private constructor. The default setters and read share the default fields,
 * so any default set before a read applies to that read.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Passes all eight values unchanged and in the same order to the superclass constructor; read in
 * the nested adapter is the only caller shown.
 */
final class AutoValue_NotificationResponse extends $AutoValue_NotificationResponse {
    AutoValue_NotificationResponse(
            final int id,
            final NotificationType notificationType,
            final String imageUrl,
            final String date,
            final String message,
            final String p1,
            final boolean viewed,
            final int score) {
        super(id, notificationType, imageUrl, date, message, p1, viewed, score);
    }

    /**
     * Each instance keeps mutable defaults, so configuring one with the setters changes the result
     * of every later read through that instance.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<NotificationResponse> {

        private final TypeAdapter<Integer> idAdapter;
        private final TypeAdapter<NotificationType> notificationTypeAdapter;
        private final TypeAdapter<String> imageUrlAdapter;
        private final TypeAdapter<String> dateAdapter;
        private final TypeAdapter<String> messageAdapter;
        private final TypeAdapter<String> p1Adapter;
        private final TypeAdapter<Boolean> viewedAdapter;
        private final TypeAdapter<Integer> scoreAdapter;
        /**
         * Defaults for properties missing from the input object: the primitives start at 0 or
         * false and the others at null, and each setter below replaces one of them.
         */
        private int defaultId = 0;
        private NotificationType defaultNotificationType = null;
        private String defaultImageUrl = null;
        private String defaultDate = null;
        private String defaultMessage = null;
        private String defaultP1 = null;
        private boolean defaultViewed = false;
        private int defaultScore = 0;

        /**
         * Delegates are resolved once here, so whatever adapters this Gson holds for Integer,
         * String, Boolean and NotificationType decide how each value is encoded; the four String
         * properties all use the String.class adapter.
         */
        public GsonTypeAdapter(final Gson gson) {
            idAdapter = gson.getAdapter(Integer.class);
            notificationTypeAdapter = gson.getAdapter(NotificationType.class);
            imageUrlAdapter = gson.getAdapter(String.class);
            dateAdapter = gson.getAdapter(String.class);
            messageAdapter = gson.getAdapter(String.class);
            p1Adapter = gson.getAdapter(String.class);
            viewedAdapter = gson.getAdapter(Boolean.class);
            scoreAdapter = gson.getAdapter(Integer.class);
        }

        /**
         * Every setter returns this so calls can be chained, for example new
         * GsonTypeAdapter(gson).setDefaultScore(5).setDefaultViewed(true).
         */
        public GsonTypeAdapter setDefaultId(final int defaultId) {
            this.defaultId = defaultId;
            return this;
        }

        public GsonTypeAdapter setDefaultNotificationType(
                final NotificationType defaultNotificationType) {
            this.defaultNotificationType = defaultNotificationType;
            return this;
        }

        public GsonTypeAdapter setDefaultImageUrl(final String defaultImageUrl) {
            this.defaultImageUrl = defaultImageUrl;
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

        public GsonTypeAdapter setDefaultP1(final String defaultP1) {
            this.defaultP1 = defaultP1;
            return this;
        }

        public GsonTypeAdapter setDefaultViewed(final boolean defaultViewed) {
            this.defaultViewed = defaultViewed;
            return this;
        }

        public GsonTypeAdapter setDefaultScore(final int defaultScore) {
            this.defaultScore = defaultScore;
            return this;
        }

        @Override
        public void write(final JsonWriter jsonWriter, final NotificationResponse object) throws
                IOException {
            // A null value becomes a JSON null rather than an empty object, which matches read
            // returning null for a JSON null.
            if (object == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            // Two keys differ from the accessor names: notificationType is written as "type" and
            // imageUrl as "image_url". read matches the same keys, so both methods must change
            // together.
            jsonWriter.name("id");
            idAdapter.write(jsonWriter, object.id());
            jsonWriter.name("type");
            notificationTypeAdapter.write(jsonWriter, object.notificationType());
            jsonWriter.name("image_url");
            imageUrlAdapter.write(jsonWriter, object.imageUrl());
            jsonWriter.name("date");
            dateAdapter.write(jsonWriter, object.date());
            jsonWriter.name("message");
            messageAdapter.write(jsonWriter, object.message());
            jsonWriter.name("p1");
            p1Adapter.write(jsonWriter, object.p1());
            jsonWriter.name("viewed");
            viewedAdapter.write(jsonWriter, object.viewed());
            jsonWriter.name("score");
            scoreAdapter.write(jsonWriter, object.score());
            jsonWriter.endObject();
        }

        @Override
        public NotificationResponse read(final JsonReader jsonReader) throws IOException {
            // The null token is consumed so the reader is left past this value for the caller.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            // Each local starts from the current default, so a missing key keeps it: input
            // {"id":7} gives id 7, score equal to defaultScore (0 unless set) and message equal to
            // defaultMessage (null unless set).
            int id = defaultId;
            NotificationType type = defaultNotificationType;
            String imageUrl = defaultImageUrl;
            String date = defaultDate;
            String message = defaultMessage;
            String p1 = defaultP1;
            boolean viewed = defaultViewed;
            int score = defaultScore;
            // Keys may arrive in any order; if a key repeats, its later value overwrites the
            // earlier one.
            while (jsonReader.hasNext()) {
                String _name = jsonReader.nextName();
                switch (_name) {
                    case "id": {
                        // For id, viewed and score the boxed delegate result is unboxed into a
                        // primitive, so these keys need a non-null JSON value when present.
                        id = idAdapter.read(jsonReader);
                        continue;
                    }
                    case "type": {
                        type = notificationTypeAdapter.read(jsonReader);
                        continue;
                    }
                    case "image_url": {
                        imageUrl = imageUrlAdapter.read(jsonReader);
                        continue;
                    }
                    case "date": {
                        date = dateAdapter.read(jsonReader);
                        continue;
                    }
                    case "message": {
                        message = messageAdapter.read(jsonReader);
                        continue;
                    }
                    case "p1": {
                        p1 = p1Adapter.read(jsonReader);
                        continue;
                    }
                    case "viewed": {
                        viewed = viewedAdapter.read(jsonReader);
                        continue;
                    }
                    case "score": {
                        score = scoreAdapter.read(jsonReader);
                        continue;
                    }
                    default: {
                        // The whole value of an unknown key is skipped, including nested objects
                        // or arrays, so extra fields in the input do not stop parsing.
                        jsonReader.skipValue();
                        continue;
                    }
                }
            }
            // Consumes the closing brace; the loop has already read every name inside the object.
            jsonReader.endObject();
            return new AutoValue_NotificationResponse(id, type, imageUrl, date, message, p1,
                    viewed, score);
        }

    }

}
