/*
 * Wraps a single optional slug string, under the JSON key slug, as an immutable value whose
 * equality and hash follow that string.
 */
package com.pellevik.android.webservice.model;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_VanitySlugResponse extends VanitySlugResponse {

  private final String slug;

  $AutoValue_VanitySlugResponse(
      String slug) {
    this.slug = slug;
  }

  @SerializedName(value = "slug")
  @Override
  public String slug() {
    return slug;
  }

  @Override
  public String toString() {
    return "VanitySlugResponse{"
         + "slug=" + slug
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof VanitySlugResponse) {
      VanitySlugResponse that = (VanitySlugResponse) o;
      // Two responses whose slugs are both null are equal.
      return (this.slug == null ? that.slug() == null : this.slug.equals(that.slug()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1000003;
    // A null slug contributes 0, so its hash is 1000003 ^ 0 = 1000003.
    h ^= (slug == null) ? 0 : this.slug.hashCode();
    return h;
  }

}
