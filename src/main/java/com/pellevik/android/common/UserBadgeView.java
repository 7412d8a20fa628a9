/*
 * User image badge that adds a score circle in its bottom right corner and, on request, a progress
 * ring around that circle. The circle's size and text style come from the inherited badgeSize,
 * read in init right after the superclass constructor. setUser shows the score only when it is
 * positive and the id is not one of two fixed ids, and can flip the old score out and the new one
 * in with a scale animation.
 */
package com.pellevik.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.R;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class UserBadgeView extends UserImageView {

  /**
   * Score circle side in pixels, converted from the size's scoreWidth.
   */
  private int scoreWidth;
  private FontFitTextView score;
  private ScoreProgressView progressIndicator;

  public UserBadgeView(Context context, UserBadgeSize size) {

    super(context, size);
    init();
  }

  public UserBadgeView(Context context, AttributeSet attrs) {

    super(context, attrs);
    init();
  }

  public UserBadgeView(Context context, UserBadgeSize size, AttributeSet attrs) {

    super(context, size, attrs);
    init();
  }

  private void init() {

    score = new FontFitTextView(getContext());
    // badgeSize must already be set when init runs, since the circle size and text style are read
    // from it.
    scoreWidth = ScreenUtil.dotsToPixels(badgeSize.scoreWidth);
    score.setGravity(Gravity.CENTER);
    score.setTextAppearance(getContext(), badgeSize.labelStyleId);
    CalligraphyUtils.applyFontToTextView(getContext(), score, "fonts/Vitesse-Medium.otf");
    score.setBackgroundResource(R.drawable.score_circle);
    score.updateMaxSize();
    RelativeLayout.LayoutParams scoreParams = new RelativeLayout.LayoutParams(scoreWidth, scoreWidth);
    scoreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
    scoreParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
    // 5 pixel margins in raw pixels, not dp; the progress ring relies on them to center the circle
    // inside it.
    scoreParams.bottomMargin = 5;
    scoreParams.rightMargin = 5;
    addView(score, scoreParams);
  }

  public void showProgressIndicator(int progressRatio) {

    // For the same two ids that setUser leaves without a score, no ring is added or updated.
    if (!"123154".equals(userId) && !"122147".equals(userId)) {
      // The ring is created once and reused; later calls only update its progress.
      if (this.progressIndicator == null) {
        // The ring is 10 pixels wider than the circle and sits in the same corner with no margin,
        // so the circle's 5 pixel margins center it, e.g. a 60 pixel circle gets a 70 pixel ring.
        int progressSize = scoreWidth + 10;
        this.progressIndicator = new ScoreProgressView(getContext(), progressSize);
        RelativeLayout.LayoutParams progressIndicatorParams = new RelativeLayout.LayoutParams(progressSize, progressSize);
        progressIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        progressIndicatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        // Added after the score, so it draws above it.
        addView(this.progressIndicator, progressIndicatorParams);
      }
      this.progressIndicator.setProgress(progressRatio);
    }
  }

  public void setUser(String id, int score, String imageUrl) {

    setUser(id, score, imageUrl, false);
  }

  public void setUser(String id, int score, String imageUrl, boolean animate) {

    // Read before super.setUser so the old URL can be compared with the new one.
    String previousImageUrl = this.imageUrl;
    super.setUser(id, imageUrl);
    // A score of 0 or below, or either fixed id, hides the circle.
    if (score > 0 && !"123154".equals(id) && !"122147".equals(id)) {
      this.score.setVisibility(View.VISIBLE);
      // The flip runs only when asked for and when the previously stored image URL is null or
      // equal to the new one.
      if (!animate || (previousImageUrl != null && !previousImageUrl.equals(imageUrl))) {
        animate = false;
      }
      if (animate) {
        // Blanked first so the old score does not show before the flip; the animation listener
        // fills in the new value.
        this.score.setText("");
        setupFlipAnimation(this.score, score);
      } else {
        this.score.setText(score + "");
      }
    } else {
      this.score.setVisibility(View.GONE);
    }
  }

  private void setupFlipAnimation(final TextView view, final int newScore) {

    // Scales height from full to zero about the vertical center and leaves width unchanged.
    ScaleAnimation animation = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, .0f, Animation.RELATIVE_TO_SELF, .5f);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

        // Fires between the collapse and the reverse pass, while the text is flat, so the swap is
        // hidden.
        view.setText(newScore + "");
      }

      @Override
      public void onAnimationEnd(Animation animation) {

      }
    });
    animation.setInterpolator(new LinearInterpolator());
    animation.setDuration(150);
    animation.setStartOffset(250);
    // One repeat in REVERSE mode makes the second pass grow back from zero; each pass takes 150 ms
    // after a 250 ms start offset.
    animation.setRepeatCount(1);
    animation.setRepeatMode(Animation.REVERSE);
    view.setAnimation(animation);
  }
}
