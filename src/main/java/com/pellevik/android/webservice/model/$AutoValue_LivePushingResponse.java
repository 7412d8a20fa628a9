/*
 * Carries one live post: its id, poster details, tags, stream session and archive ids, counters
 * for likes, dislikes, comments and shares, a public URL and a date string. The constructor
 * rejects null for id, posterId, tags, posterName, publicUrl and date, while sessionId, photoType,
 * posterAvatar and archiveUrl may be null. equals and hashCode walk all fifteen values in the same
 * order and compare the nullable strings null-safely, so instances built from the same values are
 * interchangeable as map keys.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_LivePushingResponse extends LivePushingResponse {

  private final String id;
  private final String posterId;
  private final List<TagResponse> tags;
  private final String sessionId;
  private final String photoType;
  private final String posterName;
  private final String posterAvatar;
  private final int posterScore;
  private final int likesCount;
  private final int dislikeCount;
  private final int commentCount;
  private final int shareCount;
  private final String publicUrl;
  private final String date;
  private final String archiveUrl;

  $AutoValue_LivePushingResponse(
      String id,
      String posterId,
      List<TagResponse> tags,
      String sessionId,
      String photoType,
      String posterName,
      String posterAvatar,
      int posterScore,
      int likesCount,
      int dislikeCount,
      int commentCount,
      int shareCount,
      String publicUrl,
      String date,
      String archiveUrl) {
    // Required values are checked in declaration order, so when several are null the exception
    // names the first one. For example, a null id is reported even if date is also null.
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (posterId == null) {
      throw new NullPointerException("Null posterId");
    }
    this.posterId = posterId;
    if (tags == null) {
      throw new NullPointerException("Null tags");
    }
    this.tags = tags;
    // sessionId and photoType are stored without a check, and null is a valid value for both.
    this.sessionId = sessionId;
    this.photoType = photoType;
    if (posterName == null) {
      throw new NullPointerException("Null posterName");
    }
    this.posterName = posterName;
    // posterAvatar may be null. The five int counters are stored as given with no range check, so
    // negative counts pass through unchanged.
    this.posterAvatar = posterAvatar;
    this.posterScore = posterScore;
    this.likesCount = likesCount;
    this.dislikeCount = dislikeCount;
    this.commentCount = commentCount;
    this.shareCount = shareCount;
    if (publicUrl == null) {
      throw new NullPointerException("Null publicUrl");
    }
    this.publicUrl = publicUrl;
    if (date == null) {
      throw new NullPointerException("Null date");
    }
    this.date = date;
    this.archiveUrl = archiveUrl;
  }

  @SerializedName("id")
  @Override
  public String id() {
    return id;
  }

  @SerializedName("poster_id")
  @Override
  public String posterId() {
    return posterId;
  }

  @SerializedName("tags")
  @Override
  public List<TagResponse> tags() {
    return tags;
  }

  /**
   * The value named sessionId is paired with the JSON key video_stream_session_id.
   */
  @SerializedName("video_stream_session_id")
  @Override
  public String sessionId() {
    return sessionId;
  }

  @SerializedName("photo_type")
  @Override
  public String photoType() {
    return photoType;
  }

  @SerializedName("poster_name")
  @Override
  public String posterName() {
    return posterName;
  }

  /**
   * The value named posterAvatar is paired with the JSON key poster_image_url.
   */
  @SerializedName("poster_image_url")
  @Override
  public String posterAvatar() {
    return posterAvatar;
  }

  @SerializedName("poster_score")
  @Override
  public int posterScore() {
    return posterScore;
  }

  @SerializedName("likes_count")
  @Override
  public int likesCount() {
    return likesCount;
  }

  /**
   * The JSON key is the plural dislikes_count, while the accessor is dislikeCount.
   */
  @SerializedName("dislikes_count")
  @Override
  public int dislikeCount() {
    return dislikeCount;
  }

  @SerializedName("comment_count")
  @Override
  public int commentCount() {
    return commentCount;
  }

  @SerializedName("share_count")
  @Override
  public int shareCount() {
    return shareCount;
  }

  @SerializedName("public_url")
  @Override
  public String publicUrl() {
    return publicUrl;
  }

  @SerializedName("date")
  @Override
  public String date() {
    return date;
  }

  /**
   * The value named archiveUrl is paired with the JSON key video_stream_archive_id and may be
   * null.
   */
  @SerializedName("video_stream_archive_id")
  @Override
  public String archiveUrl() {
    return archiveUrl;
  }

  @Override
  public String toString() {
    return "LivePushingResponse{"
        + "id=" + id + ", "
        + "posterId=" + posterId + ", "
        + "tags=" + tags + ", "
        + "sessionId=" + sessionId + ", "
        + "photoType=" + photoType + ", "
        + "posterName=" + posterName + ", "
        + "posterAvatar=" + posterAvatar + ", "
        + "posterScore=" + posterScore + ", "
        + "likesCount=" + likesCount + ", "
        + "dislikeCount=" + dislikeCount + ", "
        + "commentCount=" + commentCount + ", "
        + "shareCount=" + shareCount + ", "
        + "publicUrl=" + publicUrl + ", "
        + "date=" + date + ", "
        + "archiveUrl=" + archiveUrl
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof LivePushingResponse) {
      LivePushingResponse that = (LivePushingResponse) o;
      // Required strings and tags use equals directly, the four nullable strings use the null-safe
      // form and the counters use ==. The chain stops at the first mismatch.
      return (this.id.equals(that.id()))
          && (this.posterId.equals(that.posterId()))
          && (this.tags.equals(that.tags()))
          && (this.sessionId == null ? that.sessionId() == null : this.sessionId.equals(that.sessionId()))
          && (this.photoType == null ? that.photoType() == null : this.photoType.equals(that.photoType()))
          && (this.posterName.equals(that.posterName()))
          && (this.posterAvatar == null ? that.posterAvatar() == null : this.posterAvatar.equals(that.posterAvatar()))
          && (this.posterScore == that.posterScore())
          && (this.likesCount == that.likesCount())
          && (this.dislikeCount == that.dislikeCount())
          && (this.commentCount == that.commentCount())
          && (this.shareCount == that.shareCount())
          && (this.publicUrl.equals(that.publicUrl()))
          && (this.date.equals(that.date()))
          && (this.archiveUrl == null ? that.archiveUrl() == null : this.archiveUrl.equals(that.archiveUrl()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.posterId.hashCode();
    h *= 1000003;
    h ^= this.tags.hashCode();
    h *= 1000003;
    h ^= (sessionId == null) ? 0 : this.sessionId.hashCode();
    h *= 1000003;
    h ^= (photoType == null) ? 0 : this.photoType.hashCode();
    h *= 1000003;
    h ^= this.posterName.hashCode();
    h *= 1000003;
    h ^= (posterAvatar == null) ? 0 : this.posterAvatar.hashCode();
    h *= 1000003;
    // The counters are mixed in as raw ints, in the same order that equals compares them. A post
    // that differs only in likesCount, such as 3 versus 4, is therefore a different key.
    h ^= this.posterScore;
    h *= 1000003;
    h ^= this.likesCount;
    h *= 1000003;
    h ^= this.dislikeCount;
    h *= 1000003;
    h ^= this.commentCount;
    h *= 1000003;
    h ^= this.shareCount;
    h *= 1000003;
    h ^= this.publicUrl.hashCode();
    h *= 1000003;
    h ^= this.date.hashCode();
    h *= 1000003;
    h ^= (archiveUrl == null) ? 0 : this.archiveUrl.hashCode();
    return h;
  }

}
