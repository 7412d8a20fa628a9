/*
 * Holds a single notification: an int id, a NotificationType, optional image URL, date, message
 * and p1 strings, a viewed flag and an int score. Nothing is validated at construction, so every
 * reference field may be null. equals and hashCode read all eight values in one shared order,
 * comparing references null-safely and primitives with ==, which keeps equal notifications hashing
 * alike.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_NotificationResponse extends NotificationResponse {

  private final int id;
  private final NotificationType notificationType;
  private final String imageUrl;
  private final String date;
  private final String message;
  private final String p1;
  private final boolean viewed;
  private final int score;

  $AutoValue_NotificationResponse(
      int id,
      NotificationType notificationType,
      String imageUrl,
      String date,
      String message,
      String p1,
      boolean viewed,
      int score) {
    // Values are stored as passed, with no range check on id or score.
    this.id = id;
    this.notificationType = notificationType;
    this.imageUrl = imageUrl;
    this.date = date;
    this.message = message;
    this.p1 = p1;
    this.viewed = viewed;
    this.score = score;
  }

  @SerializedName("id")
  @Override
  public int id() {
    return id;
  }

  /**
   * The value named notificationType is paired with the JSON key type.
   */
  @SerializedName("type")
  @Override
  public NotificationType notificationType() {
    return notificationType;
  }

  @SerializedName("image_url")
  @Override
  public String imageUrl() {
    return imageUrl;
  }

  @SerializedName("date")
  @Override
  public String date() {
    return date;
  }

  @SerializedName("message")
  @Override
  public String message() {
    return message;
  }

  @SerializedName("p1")
  @Override
  public String p1() {
    return p1;
  }

  /**
   * viewed is a primitive boolean, so it is always true or false and never null.
   */
  @SerializedName("viewed")
  @Override
  public boolean viewed() {
    return viewed;
  }

  @SerializedName("score")
  @Override
  public int score() {
    return score;
  }

  @Override
  public String toString() {
    return "NotificationResponse{"
        + "id=" + id + ", "
        + "notificationType=" + notificationType + ", "
        + "imageUrl=" + imageUrl + ", "
        + "date=" + date + ", "
        + "message=" + message + ", "
        + "p1=" + p1 + ", "
        + "viewed=" + viewed + ", "
        + "score=" + score
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NotificationResponse) {
      NotificationResponse that = (NotificationResponse) o;
      // The viewed flag takes part in equality, so two notifications that differ only in viewed
      // (true versus false) are unequal.
      return (this.id == that.id())
          && (this.notificationType == null ? that.notificationType() == null : this.notificationType.equals(that.notificationType()))
          && (this.imageUrl == null ? that.imageUrl() == null : this.imageUrl.equals(that.imageUrl()))
          && (this.date == null ? that.date() == null : this.date.equals(that.date()))
          && (this.message == null ? that.message() == null : this.message.equals(that.message()))
          && (this.p1 == null ? that.p1() == null : this.p1.equals(that.p1()))
          && (this.viewed == that.viewed())
          && (this.score == that.score());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.id;
    h *= 1000003;
    h ^= (notificationType == null) ? 0 : this.notificationType.hashCode();
    h *= 1000003;
    h ^= (imageUrl == null) ? 0 : this.imageUrl.hashCode();
    h *= 1000003;
    h ^= (date == null) ? 0 : this.date.hashCode();
    h *= 1000003;
    h ^= (message == null) ? 0 : this.message.hashCode();
    h *= 1000003;
    h ^= (p1 == null) ? 0 : this.p1.hashCode();
    h *= 1000003;
    // The flag is mapped to 1231 for true and 1237 for false, the same values Boolean.hashCode
    // uses, before it is XOR-ed in.
    h ^= this.viewed ? 1231 : 1237;
    h *= 1000003;
    h ^= this.score;
    return h;
  }

}
