/*
 * Holds one on-air event as an immutable value. The constructor rejects a null in any required
 * field and stores all twenty-six arguments, each accessor returns its field unchanged, and
 * equals, hashCode and toString all read every field. The @SerializedName on each accessor names
 * the JSON key for that value; archiveUrl uses the key "CDNUrl" rather than its own name. The
 * required fields are id, adminId, name, fanUrl, celebrityUrl, hostUrl, status, createdAt and
 * channelId. The other object fields may be null, and premiumEventPrice, being an int, never is.
 */
package com.pellevik.android.webservice.model;

import com.pellevik.android.onair.OnAirEventStatus;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Abstract and extending OnAirEventResponse, so instances are only ever created through a subclass
 * that calls the constructor below.
 */
abstract class $AutoValue_OnAirEventResponse extends OnAirEventResponse {
  private final String id;
  private final String adminId;
  private final String name;
  private final String fanUrl;
  private final String celebrityUrl;
  private final String hostUrl;
  private final OnAirEventStatus status;
  /**
   * dateTimeStart and dateTimeEnd are optional and may be null.
   */
  private final Date dateTimeStart;
  private final Date dateTimeEnd;
  private final String createdAt;
  /**
   * isFree, enabledFullWidthForMedia and enabledBottomBanner are kept as strings, not booleans,
   * and may be null.
   */
  private final String isFree;
  private final String enabledFullWidthForMedia;
  private final String enabledBottomBanner;
  private final String channelId;
  private final OnAirEventImageResponse startImage;
  private final OnAirEventImageResponse endImage;
  private final OnAirEventImageResponse topAdImage;
  private final OnAirEventImageResponse bottomAdImage;
  private final String description;
  private final String chatChannelId;
  private final String archiveUrl;
  private final String topMessage;
  private final String topMessageUrl;
  /**
   * Boxed Boolean, so null, meaning no value given, stays distinct from false.
   */
  private final Boolean showTopMessage;
  private final OnAirEventTopMessageImageResponse topMessageImage;
  /**
   * Primitive int, so it always holds a number and is compared with == in equals.
   */
  private final int premiumEventPrice;

  /**
   * Arguments are checked in declaration order. The first null required argument throws a
   * NullPointerException whose message is "Null " plus the field name, and no object is returned.
   */
  $AutoValue_OnAirEventResponse(
      String id,
      String adminId,
      String name,
      String fanUrl,
      String celebrityUrl,
      String hostUrl,
      OnAirEventStatus status,
      Date dateTimeStart,
      Date dateTimeEnd,
      String createdAt,
      String isFree,
      String enabledFullWidthForMedia,
      String enabledBottomBanner,
      String channelId,
      OnAirEventImageResponse startImage,
      OnAirEventImageResponse endImage,
      OnAirEventImageResponse topAdImage,
      OnAirEventImageResponse bottomAdImage,
      String description,
      String chatChannelId,
      String archiveUrl,
      String topMessage,
      String topMessageUrl,
      Boolean showTopMessage,
      OnAirEventTopMessageImageResponse topMessageImage,
      int premiumEventPrice) {
    if (id == null) {
      throw new NullPointerException("Null id");
    }
    this.id = id;
    if (adminId == null) {
      throw new NullPointerException("Null adminId");
    }
    this.adminId = adminId;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    if (fanUrl == null) {
      throw new NullPointerException("Null fanUrl");
    }
    this.fanUrl = fanUrl;
    if (celebrityUrl == null) {
      throw new NullPointerException("Null celebrityUrl");
    }
    this.celebrityUrl = celebrityUrl;
    if (hostUrl == null) {
      throw new NullPointerException("Null hostUrl");
    }
    this.hostUrl = hostUrl;
    if (status == null) {
      throw new NullPointerException("Null status");
    }
    this.status = status;
    // The Date references are stored as given, without a null check, so the caller and this object
    // share the same Date instances.
    this.dateTimeStart = dateTimeStart;
    this.dateTimeEnd = dateTimeEnd;
    if (createdAt == null) {
      throw new NullPointerException("Null createdAt");
    }
    this.createdAt = createdAt;
    // These three string flags have no null check; a null passes straight through to their
    // accessors.
    this.isFree = isFree;
    this.enabledFullWidthForMedia = enabledFullWidthForMedia;
    this.enabledBottomBanner = enabledBottomBanner;
    if (channelId == null) {
      throw new NullPointerException("Null channelId");
    }
    this.channelId = channelId;
    // All four event images, plus description, chat, archive and top-message fields, are optional
    // and stored as passed, null included.
    this.startImage = startImage;
    this.endImage = endImage;
    this.topAdImage = topAdImage;
    this.bottomAdImage = bottomAdImage;
    this.description = description;
    this.chatChannelId = chatChannelId;
    this.archiveUrl = archiveUrl;
    this.topMessage = topMessage;
    this.topMessageUrl = topMessageUrl;
    this.showTopMessage = showTopMessage;
    this.topMessageImage = topMessageImage;
    this.premiumEventPrice = premiumEventPrice;
  }

  @SerializedName("id")
  @Override
  public String id() {
    return id;
  }

  @SerializedName("adminId")
  @Override
  public String adminId() {
    return adminId;
  }

  @SerializedName("name")
  @Override
  public String name() {
    return name;
  }

  @SerializedName("fanUrl")
  @Override
  public String fanUrl() {
    return fanUrl;
  }

  @SerializedName("celebrityUrl")
  @Override
  public String celebrityUrl() {
    return celebrityUrl;
  }

  @SerializedName("hostUrl")
  @Override
  public String hostUrl() {
    return hostUrl;
  }

  @SerializedName("status")
  @Override
  public OnAirEventStatus status() {
    return status;
  }

  @SerializedName("dateTimeStart")
  @Override
  public Date dateTimeStart() {
    return dateTimeStart;
  }

  @SerializedName("dateTimeEnd")
  @Override
  public Date dateTimeEnd() {
    return dateTimeEnd;
  }

  @SerializedName("createdAt")
  @Override
  public String createdAt() {
    return createdAt;
  }

  @SerializedName("isFree")
  @Override
  public String isFree() {
    return isFree;
  }

  @SerializedName("enabledFullWidthForMedia")
  @Override
  public String enabledFullWidthForMedia() {
    return enabledFullWidthForMedia;
  }

  @SerializedName("enabledBottomBanner")
  @Override
  public String enabledBottomBanner() {
    return enabledBottomBanner;
  }

  @SerializedName("channelId")
  @Override
  public String channelId() {
    return channelId;
  }

  @SerializedName("startImage")
  @Override
  public OnAirEventImageResponse startImage() {
    return startImage;
  }

  @SerializedName("endImage")
  @Override
  public OnAirEventImageResponse endImage() {
    return endImage;
  }

  @SerializedName("topAdImage")
  @Override
  public OnAirEventImageResponse topAdImage() {
    return topAdImage;
  }

  @SerializedName("bottomAdImage")
  @Override
  public OnAirEventImageResponse bottomAdImage() {
    return bottomAdImage;
  }

  @SerializedName("description")
  @Override
  public String description() {
    return description;
  }

  @SerializedName("chatChannelId")
  @Override
  public String chatChannelId() {
    return chatChannelId;
  }

  /**
   * The JSON key "CDNUrl" maps to archiveUrl, so renaming the key or the method breaks that link.
   */
  @SerializedName("CDNUrl")
  @Override
  public String archiveUrl() {
    return archiveUrl;
  }

  @SerializedName("topMessage")
  @Override
  public String topMessage() {
    return topMessage;
  }

  @SerializedName("topMessageUrl")
  @Override
  public String topMessageUrl() {
    return topMessageUrl;
  }

  @SerializedName("showTopMessage")
  @Override
  public Boolean showTopMessage() {
    return showTopMessage;
  }

  @SerializedName("topMessageImage")
  @Override
  public OnAirEventTopMessageImageResponse topMessageImage() {
    return topMessageImage;
  }

  @SerializedName("premiumEventPrice")
  @Override
  public int premiumEventPrice() {
    return premiumEventPrice;
  }

  @Override
  public String toString() {
    // Fields are listed in declaration order under the label "OnAirEventResponse". String
    // concatenation prints a null field as "null" instead of throwing.
    return "OnAirEventResponse{"
        + "id=" + id + ", "
        + "adminId=" + adminId + ", "
        + "name=" + name + ", "
        + "fanUrl=" + fanUrl + ", "
        + "celebrityUrl=" + celebrityUrl + ", "
        + "hostUrl=" + hostUrl + ", "
        + "status=" + status + ", "
        + "dateTimeStart=" + dateTimeStart + ", "
        + "dateTimeEnd=" + dateTimeEnd + ", "
        + "createdAt=" + createdAt + ", "
        + "isFree=" + isFree + ", "
        + "enabledFullWidthForMedia=" + enabledFullWidthForMedia + ", "
        + "enabledBottomBanner=" + enabledBottomBanner + ", "
        + "channelId=" + channelId + ", "
        + "startImage=" + startImage + ", "
        + "endImage=" + endImage + ", "
        + "topAdImage=" + topAdImage + ", "
        + "bottomAdImage=" + bottomAdImage + ", "
        + "description=" + description + ", "
        + "chatChannelId=" + chatChannelId + ", "
        + "archiveUrl=" + archiveUrl + ", "
        + "topMessage=" + topMessage + ", "
        + "topMessageUrl=" + topMessageUrl + ", "
        + "showTopMessage=" + showTopMessage + ", "
        + "topMessageImage=" + topMessageImage + ", "
        + "premiumEventPrice=" + premiumEventPrice
        + "}";
  }

  /**
   * Accepts any OnAirEventResponse, not only this class, and reads the other side through its
   * accessors. A different subclass with the same values therefore compares equal.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof OnAirEventResponse) {
      OnAirEventResponse that = (OnAirEventResponse) o;
      // Required fields call equals directly because the constructor guarantees they are non-null.
      // Optional fields treat two nulls as equal. The && chain stops at the first field that
      // differs.
      return (this.id.equals(that.id()))
           && (this.adminId.equals(that.adminId()))
           && (this.name.equals(that.name()))
           && (this.fanUrl.equals(that.fanUrl()))
           && (this.celebrityUrl.equals(that.celebrityUrl()))
           && (this.hostUrl.equals(that.hostUrl()))
           && (this.status.equals(that.status()))
           && (this.dateTimeStart == null ? that.dateTimeStart() == null : this.dateTimeStart.equals(that.dateTimeStart()))
           && (this.dateTimeEnd == null ? that.dateTimeEnd() == null : this.dateTimeEnd.equals(that.dateTimeEnd()))
           && (this.createdAt.equals(that.createdAt()))
           && (this.isFree == null ? that.isFree() == null : this.isFree.equals(that.isFree()))
           && (this.enabledFullWidthForMedia == null ? that.enabledFullWidthForMedia() == null : this.enabledFullWidthForMedia.equals(that.enabledFullWidthForMedia()))
           && (this.enabledBottomBanner == null ? that.enabledBottomBanner() == null : this.enabledBottomBanner.equals(that.enabledBottomBanner()))
           && (this.channelId.equals(that.channelId()))
           && (this.startImage == null ? that.startImage() == null : this.startImage.equals(that.startImage()))
           && (this.endImage == null ? that.endImage() == null : this.endImage.equals(that.endImage()))
           && (this.topAdImage == null ? that.topAdImage() == null : this.topAdImage.equals(that.topAdImage()))
           && (this.bottomAdImage == null ? that.bottomAdImage() == null : this.bottomAdImage.equals(that.bottomAdImage()))
           && (this.description == null ? that.description() == null : this.description.equals(that.description()))
           && (this.chatChannelId == null ? that.chatChannelId() == null : this.chatChannelId.equals(that.chatChannelId()))
           && (this.archiveUrl == null ? that.archiveUrl() == null : this.archiveUrl.equals(that.archiveUrl()))
           && (this.topMessage == null ? that.topMessage() == null : this.topMessage.equals(that.topMessage()))
           && (this.topMessageUrl == null ? that.topMessageUrl() == null : this.topMessageUrl.equals(that.topMessageUrl()))
           && (this.showTopMessage == null ? that.showTopMessage() == null : this.showTopMessage.equals(that.showTopMessage()))
           && (this.topMessageImage == null ? that.topMessageImage() == null : this.topMessageImage.equals(that.topMessageImage()))
           && (this.premiumEventPrice == that.premiumEventPrice());
    }
    return false;
  }

  /**
   * Uses the same fields as equals, so equal objects always get equal hashes.
   */
  @Override
  public int hashCode() {
    // For each field, h is multiplied by 1000003 and then XORed with that field's hash, with int
    // overflow wrapping around. For example, if id.hashCode() were 5, the first step would give
    // 1000003 ^ 5 = 1000006.
    int h = 1;
    h *= 1000003;
    h ^= this.id.hashCode();
    h *= 1000003;
    h ^= this.adminId.hashCode();
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    h ^= this.fanUrl.hashCode();
    h *= 1000003;
    h ^= this.celebrityUrl.hashCode();
    h *= 1000003;
    h ^= this.hostUrl.hashCode();
    h *= 1000003;
    h ^= this.status.hashCode();
    h *= 1000003;
    // A null optional field contributes 0, which matches equals treating two nulls as equal.
    h ^= (dateTimeStart == null) ? 0 : this.dateTimeStart.hashCode();
    h *= 1000003;
    h ^= (dateTimeEnd == null) ? 0 : this.dateTimeEnd.hashCode();
    h *= 1000003;
    h ^= this.createdAt.hashCode();
    h *= 1000003;
    h ^= (isFree == null) ? 0 : this.isFree.hashCode();
    h *= 1000003;
    h ^= (enabledFullWidthForMedia == null) ? 0 : this.enabledFullWidthForMedia.hashCode();
    h *= 1000003;
    h ^= (enabledBottomBanner == null) ? 0 : this.enabledBottomBanner.hashCode();
    h *= 1000003;
    h ^= this.channelId.hashCode();
    h *= 1000003;
    h ^= (startImage == null) ? 0 : this.startImage.hashCode();
    h *= 1000003;
    h ^= (endImage == null) ? 0 : this.endImage.hashCode();
    h *= 1000003;
    h ^= (topAdImage == null) ? 0 : this.topAdImage.hashCode();
    h *= 1000003;
    h ^= (bottomAdImage == null) ? 0 : this.bottomAdImage.hashCode();
    h *= 1000003;
    h ^= (description == null) ? 0 : this.description.hashCode();
    h *= 1000003;
    h ^= (chatChannelId == null) ? 0 : this.chatChannelId.hashCode();
    h *= 1000003;
    h ^= (archiveUrl == null) ? 0 : this.archiveUrl.hashCode();
    h *= 1000003;
    h ^= (topMessage == null) ? 0 : this.topMessage.hashCode();
    h *= 1000003;
    h ^= (topMessageUrl == null) ? 0 : this.topMessageUrl.hashCode();
    h *= 1000003;
    h ^= (showTopMessage == null) ? 0 : this.showTopMessage.hashCode();
    h *= 1000003;
    h ^= (topMessageImage == null) ? 0 : this.topMessageImage.hashCode();
    h *= 1000003;
    // The int price is XORed in directly as its own hash.
    h ^= this.premiumEventPrice;
    return h;
  }

}
