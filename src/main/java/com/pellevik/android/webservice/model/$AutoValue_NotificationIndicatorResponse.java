/*
 * Holds a notification indicator: a count, an id, and optional image URL, p1, last-modified, date,
 * message and NotificationType values. The constructor accepts null for every reference field, so
 * equals and hashCode compare and hash each of them null-safely, with a null contributing 0 to the
 * hash. The accessors pair each value with its JSON key, for example lastModified with
 * last_modified and imageUrl with image_url.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_NotificationIndicatorResponse extends NotificationIndicatorResponse {

  private final int count;
  private final int id;
  private final String imageUrl;
  private final String p1;
  private final String lastModified;
  private final String date;
  private final String message;
  private final NotificationType type;

  $AutoValue_NotificationIndicatorResponse(
      int count,
      int id,
      String imageUrl,
      String p1,
      String lastModified,
      String date,
      String message,
      NotificationType type) {
    // No field is validated: count and id take whatever ints are passed, including 0 or negative
    // values.
    this.count = count;
    this.id = id;
    this.imageUrl = imageUrl;
    this.p1 = p1;
    this.lastModified = lastModified;
    this.date = date;
    this.message = message;
    this.type = type;
  }

  @SerializedName("count")
  @Override
  public int count() {
    return count;
  }

  @SerializedName("id")
  @Override
  public int id() {
    return id;
  }

  @SerializedName("image_url")
  @Override
  public String imageUrl() {
    return imageUrl;
  }

  @SerializedName("p1")
  @Override
  public String p1() {
    return p1;
  }

  @SerializedName("last_modified")
  @Override
  public String lastModified() {
    return lastModified;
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

  /**
   * type holds a NotificationType paired with the JSON key type, and null is allowed.
   */
  @SerializedName("type")
  @Override
  public NotificationType type() {
    return type;
  }

  @Override
  public String toString() {
    return "NotificationIndicatorResponse{"
        + "count=" + count + ", "
        + "id=" + id + ", "
        + "imageUrl=" + imageUrl + ", "
        + "p1=" + p1 + ", "
        + "lastModified=" + lastModified + ", "
        + "date=" + date + ", "
        + "message=" + message + ", "
        + "type=" + type
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NotificationIndicatorResponse) {
      NotificationIndicatorResponse that = (NotificationIndicatorResponse) o;
      // count and id are compared with == and the six reference fields null-safely. For example,
      // two indicators that both have a null message and the same other values are equal.
      return (this.count == that.count())
          && (this.id == that.id())
          && (this.imageUrl == null ? that.imageUrl() == null : this.imageUrl.equals(that.imageUrl()))
          && (this.p1 == null ? that.p1() == null : this.p1.equals(that.p1()))
          && (this.lastModified == null ? that.lastModified() == null : this.lastModified.equals(that.lastModified()))
          && (this.date == null ? that.date() == null : this.date.equals(that.date()))
          && (this.message == null ? that.message() == null : this.message.equals(that.message()))
          && (this.type == null ? that.type() == null : this.type.equals(that.type()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    // Starting from h = 1, the first step gives 1000003 ^ count, so a count of 0 leaves 1000003.
    h ^= this.count;
    h *= 1000003;
    h ^= this.id;
    h *= 1000003;
    h ^= (imageUrl == null) ? 0 : this.imageUrl.hashCode();
    h *= 1000003;
    h ^= (p1 == null) ? 0 : this.p1.hashCode();
    h *= 1000003;
    h ^= (lastModified == null) ? 0 : this.lastModified.hashCode();
    h *= 1000003;
    h ^= (date == null) ? 0 : this.date.hashCode();
    h *= 1000003;
    h ^= (message == null) ? 0 : this.message.hashCode();
    h *= 1000003;
    h ^= (type == null) ? 0 : this.type.hashCode();
    return h;
  }

}
