/*
 * Converts LivePushingResponse values to and from a flat JSON object of fifteen fields, using
 * Gson's streaming API. The nested GsonTypeAdapter takes one delegate adapter per field from the
 * Gson instance at construction and keeps one default per field. write and read use the same key
 * for each field, and several keys differ from the accessor names: sessionId is
 * "video_stream_session_id", posterAvatar is "poster_image_url", dislikeCount is "dislikes_count"
 * and archiveUrl is "video_stream_archive_id". read seeds every field from its default and lets
 * the keys present in the JSON replace those values. The result is built with the package-private
 * constructor.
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

final class AutoValue_LivePushingResponse extends $AutoValue_LivePushingResponse {
  /**
   * Arguments arrive in the same order that read lists its locals, and they are passed to the
   * superclass unchanged; both lists must stay in step when a field is added.
   */
  AutoValue_LivePushingResponse(
      final String id,
      final String posterId,
      final List<TagResponse> tags,
      final String sessionId,
      final String photoType,
      final String posterName,
      final String posterAvatar,
      final int posterScore,
      final int likesCount,
      final int dislikeCount,
      final int commentCount,
      final int shareCount,
      final String publicUrl,
      final String date,
      final String archiveUrl) {
    super(
        id,
        posterId,
        tags,
        sessionId,
        photoType,
        posterName,
        posterAvatar,
        posterScore,
        likesCount,
        dislikeCount,
        commentCount,
        shareCount,
        publicUrl,
        date,
        archiveUrl);
  }

  /**
   * One instance may serve many read and write calls. Its only mutable state is the set of
   * defaults, which the setters change.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<LivePushingResponse> {
    private final TypeAdapter<String> idAdapter;
    private final TypeAdapter<String> posterIdAdapter;
    private final TypeAdapter<List<TagResponse>> tagsAdapter;
    private final TypeAdapter<String> sessionIdAdapter;
    private final TypeAdapter<String> photoTypeAdapter;
    private final TypeAdapter<String> posterNameAdapter;
    private final TypeAdapter<String> posterAvatarAdapter;
    private final TypeAdapter<Integer> posterScoreAdapter;
    private final TypeAdapter<Integer> likesCountAdapter;
    private final TypeAdapter<Integer> dislikeCountAdapter;
    private final TypeAdapter<Integer> commentCountAdapter;
    private final TypeAdapter<Integer> shareCountAdapter;
    private final TypeAdapter<String> publicUrlAdapter;
    private final TypeAdapter<String> dateAdapter;
    private final TypeAdapter<String> archiveUrlAdapter;
    private String defaultId = null;
    private String defaultPosterId = null;
    /**
     * Tags default to an immutable empty list, so a payload without "tags" gives an empty list
     * rather than null; the other strings default to null and the counts and score to 0.
     */
    private List<TagResponse> defaultTags = Collections.emptyList();
    private String defaultSessionId = null;
    private String defaultPhotoType = null;
    private String defaultPosterName = null;
    private String defaultPosterAvatar = null;
    private int defaultPosterScore = 0;
    private int defaultLikesCount = 0;
    private int defaultDislikeCount = 0;
    private int defaultCommentCount = 0;
    private int defaultShareCount = 0;
    private String defaultPublicUrl = null;
    private String defaultDate = null;
    private String defaultArchiveUrl = null;
    /**
     * Gson is asked for an adapter per field even when the types repeat; any custom String or
     * Integer adapter registered on that Gson is therefore used here too.
     */
    public GsonTypeAdapter(final Gson gson) {
      this.idAdapter = gson.getAdapter(String.class);
      this.posterIdAdapter = gson.getAdapter(String.class);
      // The anonymous TypeToken subclass keeps the TagResponse element type, so list items are
      // built as TagResponse objects rather than maps.
      this.tagsAdapter = gson.getAdapter(new TypeToken<List<TagResponse>>() {});
      this.sessionIdAdapter = gson.getAdapter(String.class);
      this.photoTypeAdapter = gson.getAdapter(String.class);
      this.posterNameAdapter = gson.getAdapter(String.class);
      this.posterAvatarAdapter = gson.getAdapter(String.class);
      this.posterScoreAdapter = gson.getAdapter(Integer.class);
      this.likesCountAdapter = gson.getAdapter(Integer.class);
      this.dislikeCountAdapter = gson.getAdapter(Integer.class);
      this.commentCountAdapter = gson.getAdapter(Integer.class);
      this.shareCountAdapter = gson.getAdapter(Integer.class);
      this.publicUrlAdapter = gson.getAdapter(String.class);
      this.dateAdapter = gson.getAdapter(String.class);
      this.archiveUrlAdapter = gson.getAdapter(String.class);
    }
    /**
     * Each setter returns this so calls can be chained. A new default applies only to reads that
     * start afterwards.
     */
    public GsonTypeAdapter setDefaultId(final String defaultId) {
      this.defaultId = defaultId;
      return this;
    }
    public GsonTypeAdapter setDefaultPosterId(final String defaultPosterId) {
      this.defaultPosterId = defaultPosterId;
      return this;
    }
    public GsonTypeAdapter setDefaultTags(final List<TagResponse> defaultTags) {
      this.defaultTags = defaultTags;
      return this;
    }
    public GsonTypeAdapter setDefaultSessionId(final String defaultSessionId) {
      this.defaultSessionId = defaultSessionId;
      return this;
    }
    public GsonTypeAdapter setDefaultPhotoType(final String defaultPhotoType) {
      this.defaultPhotoType = defaultPhotoType;
      return this;
    }
    public GsonTypeAdapter setDefaultPosterName(final String defaultPosterName) {
      this.defaultPosterName = defaultPosterName;
      return this;
    }
    public GsonTypeAdapter setDefaultPosterAvatar(final String defaultPosterAvatar) {
      this.defaultPosterAvatar = defaultPosterAvatar;
      return this;
    }
    public GsonTypeAdapter setDefaultPosterScore(final int defaultPosterScore) {
      this.defaultPosterScore = defaultPosterScore;
      return this;
    }
    public GsonTypeAdapter setDefaultLikesCount(final int defaultLikesCount) {
      this.defaultLikesCount = defaultLikesCount;
      return this;
    }
    public GsonTypeAdapter setDefaultDislikeCount(final int defaultDislikeCount) {
      this.defaultDislikeCount = defaultDislikeCount;
      return this;
    }
    public GsonTypeAdapter setDefaultCommentCount(final int defaultCommentCount) {
      this.defaultCommentCount = defaultCommentCount;
      return this;
    }
    public GsonTypeAdapter setDefaultShareCount(final int defaultShareCount) {
      this.defaultShareCount = defaultShareCount;
      return this;
    }
    public GsonTypeAdapter setDefaultPublicUrl(final String defaultPublicUrl) {
      this.defaultPublicUrl = defaultPublicUrl;
      return this;
    }
    public GsonTypeAdapter setDefaultDate(final String defaultDate) {
      this.defaultDate = defaultDate;
      return this;
    }
    public GsonTypeAdapter setDefaultArchiveUrl(final String defaultArchiveUrl) {
      this.defaultArchiveUrl = defaultArchiveUrl;
      return this;
    }
    @Override
    public void write(final JsonWriter jsonWriter, final LivePushingResponse object) throws IOException {
      // A null object is written as a JSON null, with no object braces.
      if (object == null) {
        jsonWriter.nullValue();
        return;
      }
      // All fifteen names are written each time, including for null strings, in the same order as
      // the constructor arguments; the reader does not depend on that order.
      jsonWriter.beginObject();
      jsonWriter.name("id");
      this.idAdapter.write(jsonWriter, object.id());
      jsonWriter.name("poster_id");
      this.posterIdAdapter.write(jsonWriter, object.posterId());
      jsonWriter.name("tags");
      this.tagsAdapter.write(jsonWriter, object.tags());
      // The JSON key here differs from the accessor name; read uses the same key, so a value that
      // is written can be read back into sessionId.
      jsonWriter.name("video_stream_session_id");
      this.sessionIdAdapter.write(jsonWriter, object.sessionId());
      jsonWriter.name("photo_type");
      this.photoTypeAdapter.write(jsonWriter, object.photoType());
      jsonWriter.name("poster_name");
      this.posterNameAdapter.write(jsonWriter, object.posterName());
      jsonWriter.name("poster_image_url");
      this.posterAvatarAdapter.write(jsonWriter, object.posterAvatar());
      jsonWriter.name("poster_score");
      this.posterScoreAdapter.write(jsonWriter, object.posterScore());
      jsonWriter.name("likes_count");
      this.likesCountAdapter.write(jsonWriter, object.likesCount());
      jsonWriter.name("dislikes_count");
      this.dislikeCountAdapter.write(jsonWriter, object.dislikeCount());
      jsonWriter.name("comment_count");
      this.commentCountAdapter.write(jsonWriter, object.commentCount());
      jsonWriter.name("share_count");
      this.shareCountAdapter.write(jsonWriter, object.shareCount());
      jsonWriter.name("public_url");
      this.publicUrlAdapter.write(jsonWriter, object.publicUrl());
      jsonWriter.name("date");
      this.dateAdapter.write(jsonWriter, object.date());
      // The key names an archive id while the accessor is archiveUrl; both write and read use this
      // key for the field.
      jsonWriter.name("video_stream_archive_id");
      this.archiveUrlAdapter.write(jsonWriter, object.archiveUrl());
      jsonWriter.endObject();
    }
    @Override
    public LivePushingResponse read(final JsonReader jsonReader) throws IOException {
      // A JSON null is consumed so the reader moves past it, and the result is null rather than an
      // object of defaults.
      if (jsonReader.peek() == JsonToken.NULL) {
        jsonReader.nextNull();
        return null;
      }
      jsonReader.beginObject();
      // Locals start at the current defaults, so each field keeps its default unless its key
      // appears. For example {"id":"a1","likes_count":3,"extra":true} gives id "a1" and likesCount
      // 3, tags an empty list, the other strings null and the other ints 0; "extra" is skipped.
      String id = this.defaultId;
      String posterId = this.defaultPosterId;
      List<TagResponse> tags = this.defaultTags;
      String sessionId = this.defaultSessionId;
      String photoType = this.defaultPhotoType;
      String posterName = this.defaultPosterName;
      String posterAvatar = this.defaultPosterAvatar;
      int posterScore = this.defaultPosterScore;
      int likesCount = this.defaultLikesCount;
      int dislikeCount = this.defaultDislikeCount;
      int commentCount = this.defaultCommentCount;
      int shareCount = this.defaultShareCount;
      String publicUrl = this.defaultPublicUrl;
      String date = this.defaultDate;
      String archiveUrl = this.defaultArchiveUrl;
      // Keys may come in any order. If a key appears twice, the later value overwrites the earlier
      // one.
      while (jsonReader.hasNext()) {
        final String _name = jsonReader.nextName();
        // The switch compares exact, case-sensitive strings, so "Likes_Count" is not matched and
        // its value is skipped.
        switch (_name) {
          case "id": {
            id = this.idAdapter.read(jsonReader);
            break;
          }
          case "poster_id": {
            posterId = this.posterIdAdapter.read(jsonReader);
            break;
          }
          case "tags": {
            tags = this.tagsAdapter.read(jsonReader);
            break;
          }
          case "video_stream_session_id": {
            sessionId = this.sessionIdAdapter.read(jsonReader);
            break;
          }
          case "photo_type": {
            photoType = this.photoTypeAdapter.read(jsonReader);
            break;
          }
          case "poster_name": {
            posterName = this.posterNameAdapter.read(jsonReader);
            break;
          }
          case "poster_image_url": {
            posterAvatar = this.posterAvatarAdapter.read(jsonReader);
            break;
          }
          case "poster_score": {
            // The Integer read by the delegate is unboxed into the int local.
            posterScore = this.posterScoreAdapter.read(jsonReader);
            break;
          }
          case "likes_count": {
            likesCount = this.likesCountAdapter.read(jsonReader);
            break;
          }
          case "dislikes_count": {
            dislikeCount = this.dislikeCountAdapter.read(jsonReader);
            break;
          }
          case "comment_count": {
            commentCount = this.commentCountAdapter.read(jsonReader);
            break;
          }
          case "share_count": {
            shareCount = this.shareCountAdapter.read(jsonReader);
            break;
          }
          case "public_url": {
            publicUrl = this.publicUrlAdapter.read(jsonReader);
            break;
          }
          case "date": {
            date = this.dateAdapter.read(jsonReader);
            break;
          }
          case "video_stream_archive_id": {
            archiveUrl = this.archiveUrlAdapter.read(jsonReader);
            break;
          }
          // skipValue consumes the whole value, nested objects and arrays included, so the next
          // hasNext and nextName calls line up with the next key.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      // Consumes the closing brace, leaving the reader just past this object for whatever the
      // caller reads next.
      jsonReader.endObject();
      return new AutoValue_LivePushingResponse(id, posterId, tags, sessionId, photoType, posterName, posterAvatar, posterScore, likesCount, dislikeCount, commentCount, shareCount, publicUrl, date, archiveUrl);
    }
  }
}
