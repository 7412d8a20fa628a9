/*
 * Draws one score row of the timeline: a node circle with score and date, an image behind it, and
 * line segments above and below that join it to neighbouring rows. Because ListView reuses these
 * views for other scores, setInfo binds a ScoreHistoryInfo and resets the row to its collapsed
 * 65dp state. expand then grows the row to 180dp, shows the title, message and highlighted circle,
 * and may overlay an animated image. setPreview and setDottedLine adjust a bound row for the next
 * score and for the top 100 row.
 */
package com.pellevik.android.scorereport;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.cells.PostMediaWebView;
import com.pellevik.android.webservice.ScoreHistoryInfo;
import com.pellevik.android.webservice.ScoreReportPreview;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScoreReportItem extends RelativeLayout {

    private TextView scoreView;
    private TextView dateView;
    private SimpleDraweeView stillImageView;
    private ImageView circleView;
    private TextView currentCircleView;
    private TextView titleView;
    private TextView messageView;
    private View topLineView;
    private View bottomLineView;
    private ScoreHistoryInfo info;
    private ImageView dottedLineView;
    /**
     * Shared by all rows and created on first use in formatDate.
     */
    private static SimpleDateFormat dateFormat;
    private View bgMaskView;
    /**
     * Exists only while the row is expanded with an animated image URL; shrink removes and
     * destroys it.
     */
    private PostMediaWebView animatedImageView;

    public ScoreReportItem(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);
    }

    @Override
    protected void onFinishInflate() {

        // Child views are looked up once after inflation; every other method relies on these
        // fields, so the layout must contain all these ids.
        super.onFinishInflate();

        scoreView = (TextView)findViewById(R.id.score);
        dateView = (TextView)findViewById(R.id.date);
        stillImageView = (SimpleDraweeView)findViewById(R.id.still_image);
        circleView = (ImageView)findViewById(R.id.circle);
        currentCircleView = (TextView)findViewById(R.id.current_circle);
        titleView = (TextView)findViewById(R.id.title);
        messageView = (TextView)findViewById(R.id.message);
        topLineView = findViewById(R.id.line_top);
        bottomLineView = findViewById(R.id.line_bottom);
        bgMaskView = (View)findViewById(R.id.background_mask);
    }

    public void setInfo(ScoreHistoryInfo info, int currentScore) {

        this.info = info;

        // Recycled views may still carry expansion, preview text or a dotted line from another
        // score, so these are cleared before binding.
        shrink(false);
        removeDottedLine();

        scoreView.setText("" + this.info.score);
        currentCircleView.setText("" + this.info.score);

        // Earned scores get the completed node, a date and their still image; unearned ones get
        // the default node, no date and no image.
        if (this.info.score <= currentScore) {

            circleView.setImageResource(R.drawable.score_report_node_completed);
            dateView.setText(formatDate(this.info.dateAchieved));
            dateView.setVisibility(View.VISIBLE);
            scoreView.setTextAppearance(getContext(), R.style.ScoreReportEarnedScoreText);
            // The font is applied after setTextAppearance so the style's text settings do not
            // override it.
            CalligraphyUtils.applyFontToTextView(getContext(), scoreView, "fonts/Forza-Medium.otf");

            if (this.info.stillImageUrl != null) {

                stillImageView.setImageURI(Uri.parse(this.info.stillImageUrl));

            } else {

                stillImageView.setImageURI((String)null);
            }

            // The segment above the current score leads to an unearned row, so it is grey; every
            // segment below an earned row is pink.
            if(this.info.score == currentScore) {

                topLineView.setBackgroundColor(getResources().getColor(R.color.grey_15));
                topLineView.setAlpha(0.25f);

            } else {

                topLineView.setBackgroundColor(getResources().getColor(R.color.pink));
                topLineView.setAlpha(0.8f);
            }

            bottomLineView.setBackgroundColor(getResources().getColor(R.color.pink));
            bottomLineView.setAlpha(0.8f);

        } else {

            stillImageView.setImageURI((String)null);
            circleView.setImageResource(R.drawable.score_report_node_default);
            dateView.setVisibility(View.GONE);
            scoreView.setTextAppearance(getContext(), R.style.ScoreReportUnearnedScoreText);
            CalligraphyUtils.applyFontToTextView(getContext(), scoreView, "fonts/Forza-Medium.otf");

            topLineView.setBackgroundColor(getResources().getColor(R.color.grey_15));
            topLineView.setAlpha(0.25f);

            bottomLineView.setBackgroundColor(getResources().getColor(R.color.grey_15));
            bottomLineView.setAlpha(0.25f);
        }

        // End rows drop the segment that would point past the timeline: no line above 100 and none
        // below 1. When the current score is 0, both are hidden on the other rows.
        if (this.info.score == 100) {

            topLineView.setAlpha(0);

        } else if (this.info.score == 1) {

            bottomLineView.setAlpha(0);

        } else if (currentScore == 0) {

            bottomLineView.setAlpha(0);
            topLineView.setAlpha(0);
        }
    }

    public void setPreview(ScoreReportPreview previewInfo, boolean isSimulator) {

        // Called after setInfo for the next score: it shows the date label that setInfo hid for
        // unearned rows, with a prompt, and a preview image in place of the blank one.
        dateView.setText("Next Bump. How close are you?");
        dateView.setVisibility(View.VISIBLE);

        if (previewInfo.stillImageUrl != null) {

            stillImageView.setImageURI(Uri.parse(previewInfo.stillImageUrl));

        } else {

            stillImageView.setImageURI((String)null);
        }
    }

    public void setDottedLine() {

        // A new view is added on every call; setInfo removes the previous one first, so binding
        // then calling this leaves exactly one dotted line.
        dottedLineView = new ImageView(getContext());
        dottedLineView.setImageResource(R.drawable.score_report_icon_dots);
        dottedLineView.setAlpha(0.25f);

        // The line is 3dp wide with zero height and weight 1, so it takes the space left along
        // line_layout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ScreenUtil.dotsToPixels(3), 0);
        layoutParams.weight = 1f;
        dottedLineView.setLayoutParams(layoutParams);

        bottomLineView.setVisibility(View.GONE);

        ((LinearLayout)findViewById(R.id.line_layout)).addView(dottedLineView);
    }

    public void removeDottedLine() {

        if (dottedLineView != null) {

            ((LinearLayout)findViewById(R.id.line_layout)).removeView(dottedLineView);
            dottedLineView = null;

            bottomLineView.setVisibility(View.VISIBLE);
        }
    }

    private String formatDate(Date date) {

        // A missing date falls back to the current date.
        if (date == null) {

            date = new Date();
        }

        if (dateFormat == null) {

            dateFormat = new SimpleDateFormat("MMM d, yyyy");
        }

        return dateFormat.format(date);
    }

    public void expand(boolean isAnimated) {

        // Requires setInfo first, since title and message come from info.
        currentCircleView.setVisibility(View.VISIBLE);
        bgMaskView.setVisibility(View.VISIBLE);

        circleView.setVisibility(View.GONE);
        scoreView.setVisibility(View.GONE);
        dateView.setVisibility(View.GONE);

        stillImageView.setAlpha(1f);

        titleView.setVisibility(View.VISIBLE);
        titleView.setText(info.scoreTitle);

        messageView.setVisibility(View.VISIBLE);
        messageView.setText(info.scoreBody);

        // Both branches set 180dp; only the animated path adds the text slide-in.
        if (isAnimated) {

            getLayoutParams().height = ScreenUtil.dotsToPixels(180);

            setupTextBounceAnimations();

        } else {

            getLayoutParams().height = ScreenUtil.dotsToPixels(180);
        }

        showAnimatedImage();
    }

    public void shrink(boolean isAnimated) {

        // Reverses expand and removes any animated overlay; the collapsed 65dp height matches the
        // share row's open height in the fragment.
        titleView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        currentCircleView.setVisibility(View.GONE);
        bgMaskView.setVisibility(View.GONE);

        stillImageView.setAlpha(0.15f);

        circleView.setVisibility(View.VISIBLE);
        scoreView.setVisibility(View.VISIBLE);
        dateView.setVisibility(View.VISIBLE);

        hideAnimatedImage();

        if (isAnimated) {

            getLayoutParams().height = ScreenUtil.dotsToPixels(65);

        } else {

            getLayoutParams().height = ScreenUtil.dotsToPixels(65);
        }
    }

    private void setupTextBounceAnimations() {

        // Title and message slide in from one screen width to the right (converted by
        // dotsToPixels) over 200ms, with the message starting 100ms later; setAnimation runs them
        // when the views are next drawn.
        TranslateAnimation animation = new TranslateAnimation(ScreenUtil.dotsToPixels(ScreenUtil.getWidth()), 0, 0, 0);
        animation.setInterpolator(new OvershootInterpolator(0.1f));
        animation.setDuration(200);
        animation.setStartOffset(0);
        titleView.setAnimation(animation);

        animation = new TranslateAnimation(ScreenUtil.dotsToPixels(ScreenUtil.getWidth()), 0, 0, 0);
        animation.setInterpolator(new OvershootInterpolator(0.1f));
        animation.setDuration(200);
        animation.setStartOffset(100);
        messageView.setAnimation(animation);
    }

    private void showAnimatedImage() {

        // Without an animated URL, any overlay left from earlier is removed.
        if (info.animatedImageUrl != null) {

            if(animatedImageView == null) {

                animatedImageView = new PostMediaWebView();

                RelativeLayout.LayoutParams layoutParams = new LayoutParams(0, 0);
                layoutParams.alignWithParent = true;
                layoutParams.height = LayoutParams.MATCH_PARENT;
                layoutParams.width = LayoutParams.MATCH_PARENT;
                // Inserted at child index 1 so it draws above the first child and below the rest,
                // filling the row.
                addView(animatedImageView, 1, layoutParams);
            }

            animatedImageView.loadImageUrl(info.animatedImageUrl, false, true);

        } else {

            hideAnimatedImage();
        }
    }

    private void hideAnimatedImage() {

        if(animatedImageView != null) {

            removeView(animatedImageView);
            // Destroyed after removal and set to null, so the next expand creates a new one.
            animatedImageView.destroy();
            animatedImageView = null;
        }
    }

    /**
     * The fragment uses this to check whether the expanded row is the current score.
     */
    public ScoreHistoryInfo getInfo() {

        return info;
    }
}
