/*
 * Shows a full-screen explainer for the score report: a three-page image pager with a circle page
 * indicator, and a disabled bump meter that plays a demo animation. Between onStart and onStop the
 * pager is registered with MainActivity as a horizontal scroll view, and the close button pops the
 * fragment with the tag show used.
 */
package com.pellevik.android.scorereport;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.ImageFragment;
import com.pellevik.android.login.CirclePageIndicator;
import com.pellevik.android.main.NavigationBarInfo;

public class ScoreReportInfoFragment extends Fragment implements View.OnClickListener, NavigationBarInfo.Provider {

    public static void show() {

        MainActivity.getInstance().showFragment(new ScoreReportInfoFragment(), true, "score-report-info", true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.score_report_info, viewGroup, false);
        view.findViewById(R.id.close_button).setOnClickListener(this);

        // view pager and adapter
        ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        // getChildFragmentManager exists only from API 17 (JELLY_BEAN_MR1), so older devices fall
        // back to the fragment's own manager for the page fragments.
        FragmentManager fragmentManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getChildFragmentManager() : getFragmentManager();
        FragmentPagerAdapter adapter = new TutorialScrollAdapter(fragmentManager);
        viewPager.setAdapter(adapter);

        // circle view pager
        CirclePageIndicator pageIndicator = (CirclePageIndicator)view.findViewById(R.id.circle_indicator);
        pageIndicator.setViewPager(viewPager);
        // Colors are ARGB: translucent black for the unselected dots, a darker translucent black
        // for the selected one.
        pageIndicator.setPageColor(0x11000000);
        pageIndicator.setFillColor(0x33000000);
        pageIndicator.setSnap(true);

        // bump meter
        BumpMeterView bumpMeterView = (BumpMeterView)view.findViewById(R.id.bump_meter);
        bumpMeterView.setStyle(BumpMeterView.Style.RED);
        // Requires AppSettings to hold a current user with its user object set, or this line
        // throws a NullPointerException.
        bumpMeterView.setUser(AppSettings.getInstance().currentUser.user.userId, AppSettings.getInstance().currentUser.user.imageUrl);
        // Disabled, so the meter only demonstrates and does not take input.
        bumpMeterView.setEnabled(false);

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        BumpMeterView bumpMeterView = (BumpMeterView)getView().findViewById(R.id.bump_meter);
        // The demo restarts on every resume; the view exists by then because onCreateView has run.
        bumpMeterView.demoAnimation();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Paired with the removal in onStop, so the pager stays registered only while the fragment
        // is started.
        MainActivity.getInstance().addHorizontalScrollView(getView().findViewById(R.id.view_pager));
    }

    @Override
    public void onStop() {

        super.onStop();

        MainActivity.getInstance().removeHorizontalScrollView(getView().findViewById(R.id.view_pager));
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {

        return new NavigationBarInfo() {

            @Override
            public boolean showNavigationBar() {

                return false;
            }
        };
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.close_button) {

            MainActivity.getInstance().pop("score-report-info");
        }
    }

    private static class TutorialScrollAdapter extends FragmentPagerAdapter {

        /**
         * Builds one ImageFragment per page from a fixed list of drawables.
         */
        public TutorialScrollAdapter(FragmentManager inFragmentManager) {

            super(inFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions outside 0..2 would map to resource 0, but getCount of 3 keeps the pager
            // within range.
            int resource =
                    (position == 0) ? R.drawable.score_report_info_1 :
                    (position == 1) ? R.drawable.score_report_info_2 :
                    (position == 2) ? R.drawable.score_report_info_3 : 0;

            ImageFragment imageFragment = ImageFragment.create(resource, ImageView.ScaleType.CENTER);

            // Only the first page gets a click listener, and it does nothing.
            if(position == 0) {

                imageFragment.setImageOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // do nothing
                    }
                });
            }

            return imageFragment;
        }

        @Override
        public int getCount() {

            return 3;
        }
    }
}
