/*
 * Flashes a drawable over part of a parent view: the image is added at a given rectangle, grows
 * and fades in, then expands and fades out, and is removed. The one-rectangle-less overload uses
 * the parent's full size. Listeners chain the steps: the end of the in animation attaches the out
 * animation, and its end schedules the removal.
 */
package com.pellevik.android.common;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pellevik.android.MainActivity;

public class AnimationUtil {

    public static void animateOverlayImage(int drawableId, final ViewGroup parent)
    {
        animateOverlayImage(drawableId, parent, new Rect(0, 0, parent.getWidth(), parent.getHeight()));
    }

    public static void animateOverlayImage(int drawableId, final ViewGroup parent, Rect location)
    {
        final ImageView image = new ImageView(MainActivity.getInstance());
        image.setScaleType(ImageView.ScaleType.CENTER);
        image.setImageResource(drawableId);

        // Grow small areas to a minimum height, keeping them centered
        if (location.height() < ScreenUtil.dotsToPixels(100)) {
            int delta = (ScreenUtil.dotsToPixels(100) - location.height()) / 2;
            location.top -= delta;
            location.bottom += delta;
        }
        // Top-left alignment plus the left and top margins place the image at the rectangle's
        // position inside the parent.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(location.width(), location.height());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.setMargins(location.left, location.top, 0, 0);
        image.setLayoutParams(params);

        parent.addView(image);

        // Both scales pivot on the image centre: the in scale goes from a quarter size to full,
        // the out scale from full to 1.25 times.
        ScaleAnimation fadeInScale = new ScaleAnimation(0.25f, 1.0f, 0.25f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

        ScaleAnimation fadeOutScale = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);

        // The out set runs for 200 ms after a 150 ms pause, so the image holds at full size
        // briefly before vanishing.
        AnimationSet animationOut = new AnimationSet(true);
        animationOut.setDuration(200);
        animationOut.setStartOffset(150);
        animationOut.addAnimation(fadeOutScale);
        animationOut.addAnimation(fadeOut);
        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removal is posted to run after the current callback rather than inside it, and
                // any failure is logged instead of thrown.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            parent.removeView(image);
                        } catch (Exception e) {
                            DebugUtil.logError(e);
                        }
                    }
                });
            }
        });

        final AnimationSet animationIn = new AnimationSet(true);
        animationIn.setDuration(300);
        animationIn.addAnimation(fadeInScale);
        animationIn.addAnimation(fadeIn);
        animationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                image.setAnimation(animationOut);
            }
        });

        image.setAnimation(animationIn);
    }
}
