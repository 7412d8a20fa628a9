/*
 * Shows a user's avatar as a circular Fresco image inside a RelativeLayout and opens that user's
 * profile when the layout is tapped. Each constructor settles badgeSize first and then calls
 * init(), which builds the image child from that size's placeholder and diameter. setUser stores
 * the id and picks the URL to load, using the logged-in user's temporary image URL when the id is
 * the current user's. onClick later reads the stored id.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.profile.ProfileFragment;

public class UserImageView extends RelativeLayout implements View.OnClickListener {
  protected SimpleDraweeView portrait;

  protected String imageUrl;
  protected String userId;
  protected UserBadgeSize badgeSize;

  public UserImageView(Context ctx, AttributeSet attrs) {
    // A null size sends construction down the path that derives the badge size from layout_height.
    this(ctx, null, attrs);
  }

  public UserImageView(Context context, UserBadgeSize size) {
    super(context);

    badgeSize = size;
    init();
  }

  public UserImageView(Context context, UserBadgeSize size, AttributeSet attrs) {
    super(context, attrs);

    // Without an explicit size, derive the badge size from the layout_height attribute
    TypedArray attributes = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_height });
    // The fallback is in pixels, so it goes through the same pixelsToDots conversion as a real
    // height.
    final int defaultSize = 48;
    int height = attributes.getDimensionPixelSize(0, defaultSize);

    if (size == null) {
      badgeSize = UserBadgeSize.getSizeFromDiameter(ScreenUtil.pixelsToDots(height));
    } else {
      badgeSize = size;
    }

    // Recycled only after the height is read; the TypedArray must not be touched afterwards.
    attributes.recycle();

    init();
  }

  /**
   * Relies on badgeSize already being set, because it reads placeholderDrawableId and diameter; a
   * null size passed to the (Context, UserBadgeSize) constructor fails here.
   */
  private void init() {
    portrait = new SimpleDraweeView(getContext());
    portrait.setId(R.id.image);

    // Fades in over 200 ms, and both the placeholder and the loaded image are cropped to fill the
    // circle.
    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
        .setFadeDuration(200)
        .setRoundingParams(RoundingParams.asCircle())
        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
        .setPlaceholderImage(ContextCompat.getDrawable(getContext(), badgeSize.placeholderDrawableId),
            ScalingUtils.ScaleType.CENTER_CROP)
        .build();

    portrait.setHierarchy(hierarchy);

    // The portrait is a square of badgeSize.diameter dots converted to pixels, pinned to the
    // top-left so overlays added later can sit on its other corners.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        ScreenUtil.dotsToPixels(badgeSize.diameter), ScreenUtil.dotsToPixels(badgeSize.diameter));
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
    addView(portrait, params);

    // The whole layout is the click target, not only the portrait.
    this.setOnClickListener(this);
  }

  /**
   * Stores the id before resolving the URL, so onClick can open this user even when no image
   * loads.
   */
  public void setUser(String userId, String imageUrl) {
    this.userId = userId;

    AppSettings settings = AppSettings.getInstance();
    // A pending temporary image for the logged-in user wins over the passed URL, but only when
    // this view shows that same user.
    if (settings.currentUser.tempImageUrl != null
        && settings.loginState == AppSettings.LoginState.LOGGED_IN
        && this.userId != null
        && this.userId.equals(settings.currentUser.user.userId)) {
      this.imageUrl = settings.currentUser.tempImageUrl;
    } else if (imageUrl == null) {
      this.imageUrl = null;
    } else if (this.imageUrl == null || !this.imageUrl.equals(imageUrl)) {
      this.imageUrl = imageUrl;
    }

    // A null URL goes through the String overload, so Uri.parse is never given null and the
    // portrait is cleared back to its placeholder.
    if (this.imageUrl == null) {
      portrait.setImageURI(this.imageUrl);
    } else {
      portrait.setImageURI(Uri.parse(this.imageUrl));
    }
  }

  @Override
  public void onClick(View v) {
    if (!isEnabled()) {
      return;
    }

    // Both a missing id and "0" mean there is no profile to open.
    if (userId == null || userId.equals("0")) {
      return;
    }

    ProfileFragment.show(userId);
  }
}
