/*
 * Four fixed badge sizes, each bundling a diameter, a score text style, a placeholder drawable, a
 * score circle width and a score offset, with a lookup from a diameter to the size that fits it.
 */
package com.pellevik.android.common;

import com.pellevik.android.R;

public enum UserBadgeSize {

  SMALL(35, R.style.UserScoreSmallText, R.drawable.profile_default_s, 17, -2),
  MEDIUM(48, R.style.UserScoreMediumText, R.drawable.profile_default_m, 20, -2),
  LARGE(90, R.style.UserScoreLargeText, R.drawable.profile_default_l, 35, -5),
  XLARGE(140, R.style.UserScoreXLargeText, R.drawable.profile_default_xl, 34, 2);

  public int diameter;
  public int labelStyleId;
  public int placeholderDrawableId;
  public int scoreWidth;
  public int scoreRightOffset;

  UserBadgeSize(int diameter, int textStyleId, int placeholderDrawableId, int scoreWidth, int scoreRightOffset) {

    this.diameter = diameter;
    this.labelStyleId = textStyleId;
    this.placeholderDrawableId = placeholderDrawableId;
    this.scoreWidth = scoreWidth;
    this.scoreRightOffset = scoreRightOffset;
  }

  /**
   * Picks the smallest size whose diameter is at least the given one, e.g. 48 gives MEDIUM and 60
   * gives LARGE; anything over 140 gives XLARGE.
   */
  public static UserBadgeSize getSizeFromDiameter(int diameter) {

    if (diameter <= SMALL.diameter) {
      return SMALL;
    } else if (diameter <= MEDIUM.diameter) {
      return MEDIUM;
    } else if (diameter <= LARGE.diameter) {
      return LARGE;
    } else {
      return XLARGE;
    }
  }
}
