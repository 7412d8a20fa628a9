/*
 * Holds one team's record as an immutable value: two int ids and ten strings. Of the strings,
 * name, organization and sport must be non-null, while the other seven may be null. Each accessor
 * carries a SerializedName with its snake_case JSON key; for example accentColor1 maps to
 * accent1_color. equals and hashCode walk all twelve fields in declaration order, treat two nulls
 * as equal and hash null as 0. The null rules set in the constructor must therefore stay in step
 * across all three methods.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_TeamResponse extends TeamResponse {

  private final int id;
  private final int tagId;
  private final String name;
  private final String nickName;
  private final String cheer;
  private final String imageUrl;
  private final String organization;
  private final String sport;
  private final String primaryColor;
  private final String secondaryColor;
  private final String accentColor1;
  private final String accentColor2;

  /**
   * Rejects a null name, organization or sport with a NullPointerException naming the field,
   * checked in that order. The ints have no check, so any value, including 0 or a negative number,
   * is stored.
   */
  $AutoValue_TeamResponse(
      int id,
      int tagId,
      String name,
      String nickName,
      String cheer,
      String imageUrl,
      String organization,
      String sport,
      String primaryColor,
      String secondaryColor,
      String accentColor1,
      String accentColor2) {
    this.id = id;
    this.tagId = tagId;
    if (name == null) {
      throw new NullPointerException("Null name");
    }
    this.name = name;
    // nickName, cheer and imageUrl are stored even when null, which is why equals and hashCode
    // guard each of them.
    this.nickName = nickName;
    this.cheer = cheer;
    this.imageUrl = imageUrl;
    if (organization == null) {
      throw new NullPointerException("Null organization");
    }
    this.organization = organization;
    if (sport == null) {
      throw new NullPointerException("Null sport");
    }
    this.sport = sport;
    // The four color strings are likewise optional, and nothing here checks their format.
    this.primaryColor = primaryColor;
    this.secondaryColor = secondaryColor;
    this.accentColor1 = accentColor1;
    this.accentColor2 = accentColor2;
  }

  @SerializedName(value = "id")
  @Override
  public int id() {
    return id;
  }

  @SerializedName(value = "tag_id")
  @Override
  public int tagId() {
    return tagId;
  }

  @SerializedName(value = "name")
  @Override
  public String name() {
    return name;
  }

  @SerializedName(value = "nickname")
  @Override
  public String nickName() {
    return nickName;
  }

  @SerializedName(value = "cheer")
  @Override
  public String cheer() {
    return cheer;
  }

  @SerializedName(value = "image_url")
  @Override
  public String imageUrl() {
    return imageUrl;
  }

  @SerializedName(value = "organization")
  @Override
  public String organization() {
    return organization;
  }

  @SerializedName(value = "sport")
  @Override
  public String sport() {
    return sport;
  }

  @SerializedName(value = "primary_color")
  @Override
  public String primaryColor() {
    return primaryColor;
  }

  @SerializedName(value = "secondary_color")
  @Override
  public String secondaryColor() {
    return secondaryColor;
  }

  /**
   * The JSON key puts the digit before "color" (accent1_color), while the Java name ends with the
   * digit.
   */
  @SerializedName(value = "accent1_color")
  @Override
  public String accentColor1() {
    return accentColor1;
  }

  @SerializedName(value = "accent2_color")
  @Override
  public String accentColor2() {
    return accentColor2;
  }

  @Override
  public String toString() {
    return "TeamResponse{"
         + "id=" + id + ", "
         + "tagId=" + tagId + ", "
         + "name=" + name + ", "
         + "nickName=" + nickName + ", "
         + "cheer=" + cheer + ", "
         + "imageUrl=" + imageUrl + ", "
         + "organization=" + organization + ", "
         + "sport=" + sport + ", "
         + "primaryColor=" + primaryColor + ", "
         + "secondaryColor=" + secondaryColor + ", "
         + "accentColor1=" + accentColor1 + ", "
         + "accentColor2=" + accentColor2
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof TeamResponse) {
      TeamResponse that = (TeamResponse) o;
      // Primitives are compared with == first. The required strings are compared directly because
      // the constructor forbids null, and the optional strings use a null-aware test. The other
      // side is read through its accessors, so any TeamResponse implementation can match.
      return (this.id == that.id())
           && (this.tagId == that.tagId())
           && (this.name.equals(that.name()))
           && (this.nickName == null ? that.nickName() == null : this.nickName.equals(that.nickName()))
           && (this.cheer == null ? that.cheer() == null : this.cheer.equals(that.cheer()))
           && (this.imageUrl == null ? that.imageUrl() == null : this.imageUrl.equals(that.imageUrl()))
           && (this.organization.equals(that.organization()))
           && (this.sport.equals(that.sport()))
           && (this.primaryColor == null ? that.primaryColor() == null : this.primaryColor.equals(that.primaryColor()))
           && (this.secondaryColor == null ? that.secondaryColor() == null : this.secondaryColor.equals(that.secondaryColor()))
           && (this.accentColor1 == null ? that.accentColor1() == null : this.accentColor1.equals(that.accentColor1()))
           && (this.accentColor2 == null ? that.accentColor2() == null : this.accentColor2.equals(that.accentColor2()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts from 1000003, then for each field XORs in its hash and multiplies by 1000003 before
    // the next field; int overflow simply wraps. Example: with id 1 the first step gives 1000003 ^
    // 1 = 1000002.
    int h = 1000003;
    h ^= this.id;
    h *= 1000003;
    h ^= this.tagId;
    h *= 1000003;
    h ^= this.name.hashCode();
    h *= 1000003;
    // A null optional field contributes 0, which matches equals treating two nulls as equal.
    h ^= (nickName == null) ? 0 : this.nickName.hashCode();
    h *= 1000003;
    h ^= (cheer == null) ? 0 : this.cheer.hashCode();
    h *= 1000003;
    h ^= (imageUrl == null) ? 0 : this.imageUrl.hashCode();
    h *= 1000003;
    h ^= this.organization.hashCode();
    h *= 1000003;
    h ^= this.sport.hashCode();
    h *= 1000003;
    h ^= (primaryColor == null) ? 0 : this.primaryColor.hashCode();
    h *= 1000003;
    h ^= (secondaryColor == null) ? 0 : this.secondaryColor.hashCode();
    h *= 1000003;
    h ^= (accentColor1 == null) ? 0 : this.accentColor1.hashCode();
    h *= 1000003;
    // The last field is XORed in without a trailing multiply.
    h ^= (accentColor2 == null) ? 0 : this.accentColor2.hashCode();
    return h;
  }

}
