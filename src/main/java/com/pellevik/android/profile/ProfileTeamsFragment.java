/*
 * Shows a profile's allegiances as a vertical stack of AllegianceView rows inside a
 * NestedScrollView, where scrolling expands the row at the current position and collapses the
 * others. onCreate takes the profile from the arguments, and onCreateView registers the scroll
 * listener and finds the row container. Each onResume reloads the allegiances, and a successful
 * load rebuilds the rows. displayAllegiances stores totalCount and totalHeight, which
 * onScrollChanged needs to turn scroll offsets into row heights; before the first load the count
 * is zero and scrolling changes nothing.
 */
package com.pellevik.android.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.common.NestedScrollView;
import com.pellevik.android.webservice.Allegiance;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

public class ProfileTeamsFragment
        extends Fragment
        implements NestedScrollView.NestedScrollListener {

    /**
     * Argument key under which callers put a serialized Profile; without one, onCreate builds a
     * Profile from the "userId" string argument.
     */
    public static final String PROFILE = "profile";
    private Profile profile;

    private LinearLayout linearLayout;

    /**
     * Number of allegiance rows last built, which is also how many leading children
     * onScrollChanged resizes; the spacer after them is left alone.
     */
    private int totalCount;
    /**
     * Scrollable content height: the collapsed rows plus one diffHeight, plus the spacer when
     * there is more than one row.
     */
    private int totalHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profile = (Profile) getArguments().getSerializable(PROFILE);

        if (profile == null) {
            profile = new Profile(getArguments().getString("userId"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        NestedScrollView fragView = (NestedScrollView) inflater.inflate(
                R.layout.profile_teams,
                container,
                false
        );

        fragView.setNestedScrollListener(this);
        fragView.setSmoothScrollingEnabled(true);

        linearLayout = (LinearLayout) fragView.findViewById(R.id.profile_teams_linear);

        return fragView;
    }

    @Override
    public void onStart() {
        DebugUtil.log("ON START");

        super.onStart();
    }

    @Override
    public void onResume() {
        DebugUtil.log("ON RESUME");

        super.onResume();

        // Reloading on every resume lets the list pick up changes made while the fragment was in
        // the background; displayAllegiances clears old rows first, so nothing is duplicated.
        loadTeams();
    }

    private void loadTeams() {
        if (profile == null) {
            return;
        }

        DebugUtil.log("loadTeams: " + profile.user.userId);

        profile.loadAllegiances(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject coreObject) {
                LoadingUtil.hideLoading(getView());
                // The callback can arrive after the view is gone, which displayAllegiances guards
                // against.
                displayAllegiances();
            }

            @Override
            public void onFail(CoreObject coreObject, boolean shouldRetry) {
                LoadingUtil.hideLoading(getView());
            }
        }, true);
    }

    private void displayAllegiances() {
        DebugUtil.log("display Allegiences");

        if (profile.allegiances == null || getView() == null) {
            return;
        }

        // Drops the previous rows and spacer so repeated loads replace the list rather than append
        // to it.
        linearLayout.removeAllViews();

        // The first item starts expanded, the rest collapsed.
        LinearLayout.LayoutParams params = null;
        for (Allegiance allegiance : profile.allegiances) {
            AllegianceView allegianceView = new AllegianceView(MainActivity.getContext());
            allegianceView.setAllegiance(allegiance);

            if (params == null) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AllegianceView.largeHeight);
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AllegianceView.smallHeight);
            }

            allegianceView.setLayoutParams(params);

            linearLayout.addView(allegianceView);
        }

        totalCount = profile.allegiances.size();
        // Example: smallHeight 100, diffHeight 200 and 3 rows give 500.
        totalHeight = AllegianceView.diffHeight + AllegianceView.smallHeight * totalCount;

        if (totalCount > 1) {
            // Trailing spacer so the last item can be scrolled into the expanded position.
            int spaceHeight = AllegianceView.smallHeight + Math.max(0, getView().getHeight() - totalHeight);

            View space = new View(MainActivity.getContext());
            space.setBackgroundColor(Color.TRANSPARENT);
            space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spaceHeight));
            space.setFocusable(true);
            space.setFocusableInTouchMode(true);
            linearLayout.addView(space);

            totalHeight += spaceHeight;
        }
    }

    @Override
    public void onScrollChanged(NestedScrollView v, int l, int t, int oldl, int oldt) {
        // Maps the scroll offset to a fractional item index and splits the extra height
        // between the two items around it; all others are collapsed.
        float scrollPos = Math.max(
                Math.min(
                        totalCount * ((float) t / (totalHeight - v.getHeight())),
                        totalCount - 1
                ),
                0
        );

        int scrollPosLess = (int) Math.floor(scrollPos);
        int scrollPosMore = (int) Math.ceil(scrollPos);

        for (int i = 0; i < totalCount; i++) {
            View view = linearLayout.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

            if (i == scrollPosLess) {
                params.height = AllegianceView.smallHeight + (int) (AllegianceView.diffHeight * (1 - (scrollPos - scrollPosLess)));

                view.requestLayout();
            } else if (i == scrollPosMore && scrollPosLess != scrollPosMore) {
                params.height = AllegianceView.smallHeight + (int) (AllegianceView.diffHeight * (scrollPos - scrollPosLess));

                view.requestLayout();
            } else if (params.height != AllegianceView.smallHeight) {
                params.height = AllegianceView.smallHeight;

                view.requestLayout();
            }
        }
    }
}
