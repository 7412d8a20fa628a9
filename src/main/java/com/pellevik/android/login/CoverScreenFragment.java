/*
 * Hosts the signed-out cover screen as a swipeable tutorial of five pages inside a ViewPager. The
 * inner adapter builds each page on demand: a first page, three indicator pages, and a last page.
 * The first page reports its button press back through the Callback interface, and
 * onGetStartedClicked then moves the pager forward one page. The page-change listener only records
 * the last selected position. The navigation bar is hidden for this screen.
 */
package com.pellevik.android.login;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;

public class CoverScreenFragment extends BaseFragment implements NavigationBarInfo.Provider, TutorialFirstFragment.Callback {

    private ViewPager viewPager;

    /**
     * Calls popAll before showFragment, so the cover screen opens on an emptied stack under the
     * tag "register".
     */
    public static void show() {
        MainActivity.getInstance().popAll();
        MainActivity.getInstance().showFragment(new CoverScreenFragment(), true, "register", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_cover, container, false);

        viewPager = (ViewPager)view.findViewById(R.id.view_pager);

        // android.app.Fragment has getChildFragmentManager only from API 17 (JELLY_BEAN_MR1) on.
        // Older devices fall back to the activity's manager, so there the tutorial pages are not
        // nested in this fragment.
        FragmentManager fm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getChildFragmentManager() : getFragmentManager();
        TutorialScrollAdapter adapter = new TutorialScrollAdapter(fm);
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int lastPageViewed = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position != lastPageViewed) {
                    lastPageViewed = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    /**
     * Called by the first tutorial page, which gets this fragment as its callback in getItem case
     * 0. It logs the press and then moves from page 0 to the first indicator page at index 1.
     */
    @Override
    public void onGetStartedClicked() {
        Analytics.pressedGetStart();
        viewPager.setCurrentItem(1);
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

    /**
     * Builds tutorial pages by position. indicatorCount is 4 and getCount returns 5, so the pager
     * asks only for positions 0 through 4 and the default branch is not reached from it.
     */
    private class TutorialScrollAdapter extends FragmentPagerAdapter {
        private final int indicatorCount = 4;

        private TutorialScrollAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: {
                    TutorialFirstFragment tutorialFirstFragment = new TutorialFirstFragment();
                    tutorialFirstFragment.setCallback(CoverScreenFragment.this);
                    return tutorialFirstFragment;
                }
                case 1:
                    // Each indicator page gets its own index (0, 1 or 2 for positions 1 to 3), the
                    // shared total indicatorCount of 4, and its image.
                    return TutorialIndicatorsFragment.newInstance(0, indicatorCount, R.drawable.signin_tutorial1);
                case 2:
                    return TutorialIndicatorsFragment.newInstance(1, indicatorCount, R.drawable.signin_tutorial2);
                case 3:
                    return TutorialIndicatorsFragment.newInstance(2, indicatorCount, R.drawable.signin_tutorial3);
                case 4:
                    return new TutorialLastFragment();
                default:
                    return new Fragment();
            }

        }

        /**
         * One more than indicatorCount: 4 + 1 = 5 pages, covering the first page, three indicator
         * pages and the last page.
         */
        @Override
        public int getCount() {
            return indicatorCount + 1;
        }
    }
}
