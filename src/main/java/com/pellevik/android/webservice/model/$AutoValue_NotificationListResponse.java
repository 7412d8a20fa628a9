/*
 * Holds one page of notifications together with the paths of the next and previous pages, read
 * from the JSON keys notifications, next and prev. The notification list must be non-null, while
 * either page path may be null. equals and hashCode cover the list and both paths, so two pages
 * with the same items but different links are unequal.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

abstract class $AutoValue_NotificationListResponse extends NotificationListResponse {

  private final List<NotificationResponse> notifications;
  private final String nextPagePath;
  private final String previousPagePath;

  $AutoValue_NotificationListResponse(
      List<NotificationResponse> notifications,
      String nextPagePath,
      String previousPagePath) {
    // Only the list is checked, and an empty list passes, so a page with no notifications is still
    // accepted.
    if (notifications == null) {
      throw new NullPointerException("Null notifications");
    }
    this.notifications = notifications;
    this.nextPagePath = nextPagePath;
    this.previousPagePath = previousPagePath;
  }

  @SerializedName("notifications")
  @Override
  public List<NotificationResponse> notifications() {
    return notifications;
  }

  @SerializedName("next")
  @Override
  public String nextPagePath() {
    return nextPagePath;
  }

  @SerializedName("prev")
  @Override
  public String previousPagePath() {
    return previousPagePath;
  }

  @Override
  public String toString() {
    return "NotificationListResponse{"
        + "notifications=" + notifications + ", "
        + "nextPagePath=" + nextPagePath + ", "
        + "previousPagePath=" + previousPagePath
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NotificationListResponse) {
      NotificationListResponse that = (NotificationListResponse) o;
      // The list comparison uses List.equals, which compares the NotificationResponse items
      // pairwise in order, so page equality rests on each item's own equals.
      return (this.notifications.equals(that.notifications()))
          && (this.nextPagePath == null ? that.nextPagePath() == null : this.nextPagePath.equals(that.nextPagePath()))
          && (this.previousPagePath == null ? that.previousPagePath() == null : this.previousPagePath.equals(that.previousPagePath()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    h *= 1000003;
    h ^= this.notifications.hashCode();
    h *= 1000003;
    // A null path mixes in 0. For example, a page whose prev is null and a page whose next is null
    // each hash that field as 0.
    h ^= (nextPagePath == null) ? 0 : this.nextPagePath.hashCode();
    h *= 1000003;
    h ^= (previousPagePath == null) ? 0 : this.previousPagePath.hashCode();
    return h;
  }

}
