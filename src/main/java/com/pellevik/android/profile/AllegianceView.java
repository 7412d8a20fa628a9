/*
 * Builds, in code, a team-coloured allegiance card: a dimmed cropped background photo, a centred
 * team name, an album label and a short line above it, and post counts below. setAllegiance fills
 * the texts and colours from an allegiance. onSizeChanged fades the secondary views and scales the
 * title as the card's height moves between smallHeight and largeHeight. A tap opens
 * AllegianceFragment for the stored allegiance.
 */
package com.pellevik.android.profile;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.R;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.webservice.Allegiance;

import io.github.inflationx.calligraphy3.CalligraphyUtils;

public class AllegianceView extends RelativeLayout implements View.OnClickListener
{
    public static final float SMALL_TEXT_SCALE = 0.6f;

    /**
     * Pixel sizes shared by every instance, computed on the first construction: 375 dp expanded,
     * 70 dp collapsed, and their 305 dp difference used in onSizeChanged.
     */
    public static int largeHeight;
    public static int smallHeight;
    public static int diffHeight;

    private Allegiance allegiance;
    private SimpleDraweeView backgroundImage;
    private TextView titleView;
    private View lineView;
    private TextView albumView;
    private TextView countsView;

    public AllegianceView(Context context)
    {
        super(context);
        
        if (largeHeight == 0)
        {
            largeHeight = ScreenUtil.dotsToPixels(375);
            smallHeight = ScreenUtil.dotsToPixels(70);
            diffHeight = largeHeight - smallHeight;
        }

        backgroundImage = new SimpleDraweeView(getContext());
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).build();
        backgroundImage.setHierarchy(hierarchy);
        backgroundImage.setAlpha(0.25f);
        // A value of -1 is MATCH_PARENT, so the photo covers the whole card.
        backgroundImage.setLayoutParams(new LayoutParams(-1, -1));
        addView(backgroundImage);

        titleView = new TextView(getContext());
        // The title needs an id so the album, line and counts views can be placed ABOVE or BELOW
        // it.
        titleView.setId(R.id.allegiance_team_name);
        titleView.setGravity(android.view.Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        CalligraphyUtils.applyFontToTextView(getContext(), titleView, "fonts/Vitesse-Black.otf");
        // The title is exactly the collapsed height and centred, so at smallHeight it fills the
        // card. A value of -1 in addRule is RelativeLayout.TRUE.
        LayoutParams layoutParams = new LayoutParams(-1, smallHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        titleView.setLayoutParams(layoutParams);
        addView(titleView);

        albumView = new TextView(getContext());
        albumView.setGravity(android.view.Gravity.CENTER);
        albumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        CalligraphyUtils.applyFontToTextView(getContext(), albumView, "fonts/Forza-Medium.otf");
        layoutParams = new LayoutParams(-1, ScreenUtil.dotsToPixels(20));
        layoutParams.addRule(RelativeLayout.ABOVE, titleView.getId());
        layoutParams.bottomMargin = ScreenUtil.dotsToPixels(8);
        albumView.setLayoutParams(layoutParams);
        addView(albumView);

        lineView = new View(getContext());
        layoutParams = new LayoutParams(ScreenUtil.dotsToPixels(75), ScreenUtil.dotsToPixels(1));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layoutParams.addRule(RelativeLayout.ABOVE, titleView.getId());
        lineView.setLayoutParams(layoutParams);
        addView(lineView);

        countsView = new TextView(getContext());
        countsView.setGravity(android.view.Gravity.CENTER);
        countsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        CalligraphyUtils.applyFontToTextView(getContext(), countsView, "fonts/Forza-Book.otf");
        layoutParams = new LayoutParams(-1, ScreenUtil.dotsToPixels(20));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
        countsView.setLayoutParams(layoutParams);
        addView(countsView);

        setOnClickListener(this);
    }

    public void setAllegiance(Allegiance allegiance)
    {
        this.allegiance = allegiance;
        // With no allegiance or no team, only the field is stored and the displayed content stays
        // as it was.
        if (this.allegiance != null && this.allegiance.getTeam() != null)
        {
            setBackgroundColor(allegiance.getTeam().primaryColor);
            titleView.setText(allegiance.getTeam().name);
            // The album label and count texts follow the same rules as AllegianceFragment's cover.
            if (allegiance.profile.isSelf())
            {
                albumView.setText("MY ALBUM");
            }
            else if (allegiance.profile.user.firstName != null)
            {
                albumView.setText(allegiance.profile.user.firstName.toUpperCase() + "'S ALBUM");
            }
            else
            {
                albumView.setText("");
            }

            if (allegiance.totalPostCount != -1)
            {
                countsView.setText(StringUtil.fuzzyStringForCount(allegiance.photoPostCount) + " photos, " + StringUtil.fuzzyStringForCount(allegiance.totalPostCount) + " posts");
            }
            else
            {
                countsView.setText("Loading stats...");
            }
            titleView.setTextColor(allegiance.getTeam().getContrastColor());
            albumView.setTextColor(allegiance.getTeam().getContrastColor());
            countsView.setTextColor(allegiance.getTeam().getContrastColor());
            lineView.setBackgroundColor(allegiance.getTeam().getContrastColor());

            if (allegiance.lastPhotoUrl != null)
            {
                backgroundImage.setImageURI(Uri.parse(allegiance.lastPhotoUrl));
            }
            else
            {
                // The cast chooses the String overload of setImageURI, since a bare null would
                // match both it and the Uri overload.
                backgroundImage.setImageURI((String)null);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == this)
        {
            // Opens the full allegiance page with whatever setAllegiance last stored, which may be
            // null.
            AllegianceFragment.show(allegiance);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        // Above the collapsed height, percent runs from 0 at smallHeight to 1 at largeHeight.
        // Halfway, at 222.5 dp, it is 0.5: the line and counts get alpha 0.5, the album label 0.5
        // × 0.75 − 0.25 = 0.125, and the title scale 0.6 + 0.4 × 0.5 = 0.8. The album label's
        // alpha formula reaches 0 at a percent of one third.
        if (height > smallHeight)
        {
            lineView.setVisibility(View.VISIBLE);
            albumView.setVisibility(View.VISIBLE);
            countsView.setVisibility(View.VISIBLE);

            float percent = (float)(height-smallHeight)/(float)diffHeight;

            lineView.setAlpha(percent);
            albumView.setAlpha((percent * 0.75f) - 0.25f);
            countsView.setAlpha(percent);

            float scale = SMALL_TEXT_SCALE + ((1f - SMALL_TEXT_SCALE) * percent);
            titleView.setScaleY(scale);
            titleView.setScaleX(scale);
        }
        else
        {
            // At or below the collapsed height only the title stays, shrunk to 60%.
            titleView.setScaleX(SMALL_TEXT_SCALE);
            titleView.setScaleY(SMALL_TEXT_SCALE);

            lineView.setVisibility(View.GONE);
            albumView.setVisibility(View.GONE);
            countsView.setVisibility(View.GONE);
        }
    }
}
