/*
 * Extends the user badge with a circular meter drawn around the centred portrait, with the current
 * score on the left and the next score on the right. The filled part is a pie wedge cut from a
 * fill bitmap. onDraw clears an offscreen bitmap, paints an arc as a mask, then draws the fill
 * bitmap with SRC_IN so only the wedge survives. refreshView compares the profile's last seen
 * score with its current score to either set the meter directly or animate it, then stores the
 * current values as seen and saves them. setStyle swaps images, colours and the fill bitmap, and
 * must run before setupDrawing, which sizes its buffers from that bitmap.
 */
package com.pellevik.android.scorereport;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellevik.android.AppSettings;
import com.pellevik.android.R;
import com.pellevik.android.common.FontFitTextView;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.UserBadgeSize;
import com.pellevik.android.common.UserImageView;
import com.pellevik.android.webservice.Profile;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class BumpMeterView extends UserImageView {

    private ImageView emptyMeter;
    private FontFitTextView currentScore;
    private FontFitTextView nextScore;
    private Paint maskPaint;
    private Bitmap filledBitmap;
    /**
     * Scratch bitmap that is wiped and repainted on every draw.
     */
    private Bitmap maskedBitmap;
    private Paint transferPaint;
    private RectF circleRect;
    private ValueAnimator animator;
    /**
     * Degrees of arc to fill, 0 to 340 for 0 to 100 percent.
     */
    private float sweepAngle;
    /**
     * Only its left and top are read when drawing.
     */
    private RectF meterRect;
    private Style style = Style.GREY;

    public enum Style {
        RED,
        GREY
    }

    public BumpMeterView(Context context, AttributeSet attrs) {
        super(context, UserBadgeSize.LARGE, attrs);
        init();
    }

    public BumpMeterView(Context context, UserBadgeSize userBadgeSize) {
        super(context, userBadgeSize);
        init();
    }

    private void init() {
        // This view adds children like a layout, so without this call onDraw would be skipped and
        // the arc never painted.
        setWillNotDraw(false);

        int labelSize = ScreenUtil.dotsToPixels(35);
        int emptyMeterSize = ScreenUtil.dotsToPixels(110);

        meterRect = new RectF();

        emptyMeter = new ImageView(getContext());
        // The id lets the score labels be placed LEFT_OF and RIGHT_OF the meter.
        emptyMeter.setId(R.id.bump_meter);
        RelativeLayout.LayoutParams meterParams = new RelativeLayout.LayoutParams(emptyMeterSize, emptyMeterSize);
        meterParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        meterParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(emptyMeter, meterParams);

        currentScore = new FontFitTextView(getContext());
        currentScore.setGravity(Gravity.CENTER);
        currentScore.setPadding(0, 0, ScreenUtil.dotsToPixels(5), 0);
        currentScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f + 1f);
        CalligraphyUtils.applyFontToTextView(getContext(), currentScore, "fonts/Vitesse-Medium.otf");
        currentScore.updateMaxSize();

        RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        leftParams.addRule(RelativeLayout.LEFT_OF, emptyMeter.getId());
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        leftParams.setMargins(0, 0, ScreenUtil.dotsToPixels(15), 0);
        addView(currentScore, leftParams);

        nextScore = new FontFitTextView(getContext());
        nextScore.setGravity(Gravity.CENTER);
        nextScore.setPadding(ScreenUtil.dotsToPixels(5), 0, 0, 0);
        nextScore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f + 1f);
        CalligraphyUtils.applyFontToTextView(getContext(), nextScore, "fonts/Vitesse-Medium.otf");
        nextScore.updateMaxSize();

        RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(labelSize, labelSize);
        rightParams.addRule(RelativeLayout.RIGHT_OF, emptyMeter.getId());
        rightParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        rightParams.setMargins(ScreenUtil.dotsToPixels(15), 0, 0, 0);
        addView(nextScore, rightParams);

        // The inherited portrait loses its top-left alignment (a rule value of 0 removes it) and
        // is centred on the meter; bringToFront keeps it above the meter image added after it.
        RelativeLayout.LayoutParams portraitParams = (RelativeLayout.LayoutParams) portrait.getLayoutParams();
        portraitParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        portraitParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        portraitParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        portraitParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        portrait.bringToFront();
        
        // setupDrawing reads filledBitmap's size, so the style must be set first.
        setStyle(Style.GREY);
        setupDrawing();
    }

    public void setStyle(Style style) {
        this.style = style;
        // Any style other than GREY gets the second set of resources; the 0x88 alpha makes the
        // next score half transparent.
        if (this.style == Style.GREY) {
            emptyMeter.setImageResource(R.drawable.menu_bump_meter_unsel_area);
            currentScore.setBackgroundResource(R.drawable.menu_bump_meter_score_bg_left);
            nextScore.setBackgroundResource(R.drawable.menu_bump_meter_score_bg_right);
            currentScore.setTextColor(getResources().getColor(R.color.blue_grey));
            nextScore.setTextColor(0x88FFFFFF);
            filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_bump_meter_sel_area);
        } else {
            emptyMeter.setImageResource(R.drawable.score_report_bump_meter_bg_info);
            currentScore.setBackgroundResource(R.drawable.score_report_bump_meter_left_score_info);
            nextScore.setBackgroundResource(R.drawable.score_report_bump_meter_right_score_info);
            currentScore.setTextColor(0xFFFFFFFF);
            nextScore.setTextColor(0x88727272);
            filledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.score_report_bump_meter_bg_sel_info);
        }
    }

    public void refreshView() {
        // Without a current user and user record nothing changes, including the labels.
        Profile profile = AppSettings.getInstance().currentUser;
        if (profile != null && profile.user != null) {
            // For example, last seen score 4, score 5 and bumpMeter 30 show labels 4 and 5, then
            // after 550 ms the meter runs from 0 to 30 while the labels flip to 5 and 6.
            setScore(profile.lastSeenScore);
            if (profile.lastSeenScore == profile.user.score) {
                setMeter(profile.bumpMeter);
            } else if (profile.lastSeenScore < profile.user.score) {
                animateScoreChange(true);
            } else {
                animateScoreChange(false);
            }
            // Saving only when a value changed means the next refresh with the same data takes the
            // static path and skips the animation.
            if (profile.lastSeenBumpMeter != profile.bumpMeter || profile.lastSeenScore != profile.user.score) {
                profile.lastSeenBumpMeter = profile.bumpMeter;
                profile.lastSeenScore = profile.user.score;
                AppSettings.getInstance().saveCurrentUser();
            }
        }
    }

    public void setMeter(int percentCompleted) {
        // 340 rather than 360 leaves a 20-degree gap; with the 100° start used in onDraw the arc
        // ends at 80°, so the gap is centred at 90°, the bottom; 50 percent gives 170°.
        this.sweepAngle = ((float) percentCompleted / 100.0f) * 340.0f;
        invalidate();
    }

    public void setScore(int score) {
        // Zero or negative scores blank both labels instead of showing 0 and 1.
        if (score > 0) {
            currentScore.setText("" + score);
            nextScore.setText("" + (score + 1));
        } else {
            currentScore.setText("");
            nextScore.setText("");
        }
    }

    private void animateScoreChange(boolean wasBump) {
        // A bump fills from 0 up to the current meter and a drop drains from 100 down to it.
        int lastBumpMeter = AppSettings.getInstance().currentUser.bumpMeter;
        int startingMeter = 0;
        if (!wasBump) {
            startingMeter = 100;
        }
        // Setting the start value at once shows it during the 550 ms start delay instead of the
        // old sweep.
        setMeter(startingMeter);

        // Cancelling an earlier run stops two animators from writing sweepAngle at once.
        if (animator != null) {
            animator.cancel();
        }

        animator = ValueAnimator.ofInt(startingMeter, lastBumpMeter);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofInt yields Integer values, each turned into a sweep and a redraw.
                setMeter((Integer) animation.getAnimatedValue());
            }
        });
        animator.setDuration(500);
        animator.setStartDelay(550);
        animator.start();

        // The label flips use the same 550 ms offset, so they change as the meter starts moving.
        showScoreLabels(true);
    }

    /**
     * Blanks the labels and meter, then plays a bump to the current meter and score.
     */
    public void demoAnimation() {
        currentScore.setText("");
        nextScore.setText("");
        setMeter(0);
        showScoreLabels(true);
        animateScoreChange(true);
    }

    private void showScoreLabels(boolean animate) {
        // Reads currentUser.user directly, which refreshView has checked but demoAnimation has
        // not.
        int score = AppSettings.getInstance().currentUser.user.score;
        if (animate) {
            setupFlipAnimation(currentScore, score);
            setupFlipAnimation(nextScore, score + 1);
        } else {
            setScore(score);
        }
    }

    private void setupDrawing() {
        // ARGB_8888 keeps the transparency around the wedge, and SRC_IN later keeps fill pixels
        // only where the mask is opaque.
        maskedBitmap = Bitmap.createBitmap(filledBitmap.getWidth(), filledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0xFFFFFFFF);
        transferPaint = new Paint();
        transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The arc's oval spans the whole fill bitmap, so the wedge is inscribed in it.
        circleRect = new RectF(0, 0, filledBitmap.getWidth(), filledBitmap.getHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The meter is centred horizontally and placed at the top; right and bottom hold width and
        // height but are not used.
        meterRect = new RectF(getWidth() / 2 - filledBitmap.getWidth() / 2, 0, filledBitmap.getWidth(), filledBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clearing first stops a larger earlier wedge from staying visible when the meter shrinks.
        maskedBitmap.eraseColor(Color.TRANSPARENT);
        Canvas drawCanvas = new Canvas(maskedBitmap);
        // useCenter true makes a pie wedge from the centre rather than a thin arc, so the fill
        // shows as a solid sector.
        drawCanvas.drawArc(circleRect, 100, sweepAngle, true, maskPaint);
        drawCanvas.drawBitmap(filledBitmap, 0, 0, transferPaint);
        canvas.drawBitmap(maskedBitmap, meterRect.left, meterRect.top, maskPaint);
    }

    private void setupFlipAnimation(final TextView view, final int score) {
        // Squashes the label vertically about its centre; the x pivot does not matter because x
        // scale stays 1.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            // With one REVERSE repeat, the text changes at the flat midpoint: 180 ms closing, then
            // 180 ms reopening with the new score.
            @Override
            public void onAnimationRepeat(Animation animation) {
                view.setText("" + score);
            }
        });
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setDuration(180);
        scaleAnimation.setStartOffset(550);
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        view.setAnimation(scaleAnimation);
    }
}
