/*
 * Shows one allegiance as a full-screen page: a team-coloured cover above a tab host with a PHOTOS
 * tab and a POSTS tab, all inside one ScrollView. The header snaps between three scroll positions
 * held in headerState. Finger releases, flings, tab changes and scroll-direction changes from a
 * tab's NestedListView each pick a position. Every snap also sets the shared navigation bar's
 * alpha and title, and onResume replays the stored position. The allegiance arrives through show()
 * and is put back from the arguments in onCreate if the field is empty.
 */
package com.pellevik.android.profile;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.NestedListView;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.common.StringUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Allegiance;
import com.pellevik.android.webservice.teams.Team;

public class AllegianceFragment extends Fragment implements NavigationBarInfo.Provider, TabHost.OnTabChangeListener
{
    /**
     * Pixel sizes shared by every instance, converted from dp once in onCreate; a tabHeight of 0
     * means they have not been computed yet.
     */
    private static int tabHeight;
    private static int headerHeight;
    private static int coverHeight;
    private static int halfCoverHeight;

    private SimpleDraweeView backgroundView;
    private TextView teamNameView;
    private TextView countsView;
    private TextView albumNameView;
    private View lineView;
    private FragmentTabHost tabHost;
    private ScrollView scrollView;

    private GestureDetector flingDetector;

    /**
     * Each state matches one scroll target: COVER is scroll 0 (scrollToTop), CONDENSED is
     * scrollToMiddle's offset, and MINIMIZED is scrollToBottom's offset.
     */
    private enum HeaderState
    {
        COVER,
        CONDENSED,
        MINIMIZED
    }

    private Allegiance allegiance;
    /**
     * Kept across pause and resume, so onResume scrolls back to the last chosen position.
     */
    private HeaderState headerState = HeaderState.COVER;

    /**
     * Both are compared against raw values: pixels between the fling's start and end Y, and
     * GestureDetector velocity in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 10;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * The allegiance goes into a field and the arguments, and must be non-null with profile, user
     * and team set, because the view code dereferences them.
     */
    public static void show(Allegiance allegiance)
    {
        AllegianceFragment fragment = new AllegianceFragment();
        // Setting the field directly spares a fresh instance from reading the arguments; the
        // Bundle copy lets onCreate restore it when the fragment is recreated with an empty field.
        fragment.allegiance = allegiance;
        Bundle args = new Bundle();
        args.putSerializable("allegiance", allegiance);
        fragment.setArguments(args);
        MainActivity.getInstance().showFragment(fragment, true, "allegiance", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The field is only null here after the system rebuilt the fragment without going through
        // show().
        if (allegiance == null && getArguments() != null)
        {
            allegiance = (Allegiance)getArguments().getSerializable("allegiance");
        }
        // The static sizes are filled the first time any instance is created and reused
        // afterwards.
        if (tabHeight == 0)
        {
            tabHeight = ScreenUtil.dotsToPixels(49);
            headerHeight = ScreenUtil.dotsToPixels(44);
            coverHeight = ScreenUtil.dotsToPixels(320);
            halfCoverHeight = ScreenUtil.dotsToPixels(160);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.allegiance, container, false);

        backgroundView = (SimpleDraweeView)view.findViewById(R.id.allegiance_background_photo);

        albumNameView = (TextView)view.findViewById(R.id.allegiance_album_name);

        lineView = view.findViewById(R.id.allegiance_line);

        teamNameView = (TextView)view.findViewById(R.id.allegiance_team_name);
        countsView = (TextView)view.findViewById(R.id.allegiance_counts);

        tabHost = (FragmentTabHost)view.findViewById(android.R.id.tabhost);
        // The tab fragments go into the activity's support fragment manager, and their views are
        // placed into the layout's tabcontent container.
        tabHost.setup(MainActivity.getContext(), MainActivity.getInstance().getSupportFragmentManager(), android.R.id.tabcontent);
        // Clears any children the layout put in the content container, so it only ever holds views
        // the tab host adds.
        tabHost.getTabContentView().removeAllViews();

        setupTab("photos", "PHOTOS", PhotosFragment.class);
        setupTab("posts", "POSTS", PostsFragment.class);
        tabHost.setOnTabChangedListener(this);

        // Each time a tab's fragment view is attached, its list is hooked up to move the header.
        // Down with the header MINIMIZED goes to CONDENSED. Not down with the header in any other
        // state goes to MINIMIZED.
        tabHost.getTabContentView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View child)
            {
                View listView = child.findViewById(android.R.id.list);
                if (listView != null)
                {
                    if (listView instanceof NestedListView)
                    {
                        ((NestedListView)listView).setScrollDirectionChangedListener(new NestedListView.ScrollDirectionChangedListener()
                        {
                            @Override
                            public void onScrollDirectionChanged(NestedListView listView, boolean down)
                            {
                                if (down && headerState == HeaderState.MINIMIZED)
                                {
                                    scrollToMiddle();
                                }
                                else if (! down && headerState != HeaderState.MINIMIZED)
                                {
                                    scrollToBottom();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child)
            {
                // Unhooks a removed tab's list so it stops moving this header.
                View listView = child.findViewById(android.R.id.list);
                if (listView != null)
                {
                    if (listView instanceof NestedListView)
                    {
                        ((NestedListView)listView).setScrollDirectionChangedListener(null);
                    }
                }
            }
        });

        // Makes the tab host a full screen tall, so the cover above it can be scrolled out of
        // view.
        tabHost.getLayoutParams().height = ScreenUtil.getHeight();

        scrollView = (ScrollView)view.findViewById(R.id.allegiance_scroll);
        flingDetector = new GestureDetector(MainActivity.getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                try
                {
                    if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)
                    {
                        // Y grows downward, so a start Y larger than the end Y is an upward swipe.
                        // For example, start 500 and end 450 gives 50 > 10, which counts as a
                        // swipe up.
                        if (e1.getY()-e2.getY() > SWIPE_MIN_DISTANCE)
                        {
                            // swipe up
                            scrollToBottom();
                            return true;
                        }
                        else if (e2.getY()-e1.getY() > SWIPE_MIN_DISTANCE)
                        {
                            // swipe down
                            scrollToTop();
                            return true;
                        }
                    }
                }
                catch (Exception e)
                {
                    // An exception here is logged, and the fling is then reported as not handled.
                    DebugUtil.logError(e);
                }
                return false;
            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A fling the detector handled has already chosen a position, so the scroll view
                // gets no part of this event.
                if (flingDetector.onTouchEvent(event))
                {
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    if (scrollView.getScrollY() > halfCoverHeight)
                    {
                        scrollToBottom();
                    }
                    else
                    {
                        scrollToTop();
                    }
                    return true;
                }
                // During a drag the navigation bar fades out linearly over the first half of the
                // cover. A scrollY of a quarter cover gives alpha 0.5, and half a cover or more
                // gives 0, which also clears the title. Returning false lets the ScrollView keep
                // scrolling.
                float alpha = 1 - ((float)scrollView.getScrollY()/(float)halfCoverHeight);
                if (alpha <= 0)
                {
                    MainActivity.getInstance().getNavBar().setAlpha(0);
                    MainActivity.getInstance().getNavBar().setTitle(null);
                }
                else
                {
                    MainActivity.getInstance().getNavBar().setAlpha(alpha);
                }
                return false;
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                // After any layout pass the navigation bar is fully shown only at scroll 0 and
                // hidden otherwise.
                if (scrollView.getScrollY() > 0)
                {
                    MainActivity.getInstance().getNavBar().setAlpha(0);
                }
                else
                {
                    MainActivity.getInstance().getNavBar().setAlpha(1);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes the cover text, colours and background, which need getView() and so only work
        // once onCreateView has run.
        displayCover();

        if (tabHost.getCurrentTab() == 0)
        {
            if (tabHost.getTabWidget() != null)
            {
                // TabHost ignores a switch to the tab that is already current, so flipping to tab
                // 1 and back makes the first tab report a change again. Through onTabChanged this
                // refreshes the indicators, and it also minimizes a header that is still in COVER
                // before the switch below runs.
                if (tabHost.getTabWidget().getTabCount() > 1)
                {
                    tabHost.setCurrentTab(1);
                    tabHost.setCurrentTab(0);
                }
            }
        }

        // Scrolls back to the stored header state; each branch also restores the navigation bar's
        // alpha and title.
        if (headerState == HeaderState.COVER)
        {
            scrollToTop();
        }
        else if (headerState == HeaderState.CONDENSED)
        {
            scrollToMiddle();
        }
        else if (headerState == HeaderState.MINIMIZED)
        {
            scrollToBottom();
        }
    }

    private void scrollToTop()
    {
        headerState = HeaderState.COVER;
        scrollView.smoothScrollTo(0, 0);

        MainActivity.getInstance().getNavBar().setAlpha(1);
        MainActivity.getInstance().getNavBar().setTitle(null);
    }

    private void scrollToMiddle()
    {
        headerState = HeaderState.CONDENSED;
        // Targets 320 − (49 + 44) = 227 dp, which is headerHeight (44 dp) less than the bottom
        // offset. At this position the navigation bar is opaque and shows the team name.
        scrollView.smoothScrollTo(0, coverHeight-(tabHeight+headerHeight));

        MainActivity.getInstance().getNavBar().setAlpha(1);
        MainActivity.getInstance().getNavBar().setTitle(allegiance.getTeam().name);
    }

    private void scrollToBottom()
    {
        headerState = HeaderState.MINIMIZED;
        // Targets 320 − 49 = 271 dp, and the navigation bar is hidden.
        scrollView.smoothScrollTo(0, coverHeight-tabHeight);

        MainActivity.getInstance().getNavBar().setAlpha(0);
        MainActivity.getInstance().getNavBar().setTitle(null);
    }

    private void displayCover()
    {
        // The label is "MY ALBUM" for the viewer's own profile, otherwise the upper-cased first
        // name followed by "'S ALBUM". It is blank when no first name exists.
        if (allegiance.profile.isSelf())
        {
            albumNameView.setText("MY ALBUM");
        }
        else if (allegiance.profile.user.firstName != null)
        {
            albumNameView.setText(allegiance.profile.user.firstName.toUpperCase() + "'S ALBUM");
        }
        else
        {
            albumNameView.setText("");
        }

        teamNameView.setText(allegiance.getTeam().name);

        // A totalPostCount of -1 means the counts are not there yet, so a loading text is shown in
        // their place.
        if (allegiance.totalPostCount != - 1)
        {
            countsView.setText(StringUtil.fuzzyStringForCount(allegiance.photoPostCount) + " photos, " + StringUtil.fuzzyStringForCount(allegiance.totalPostCount) + " posts");
        }
        else
        {
            countsView.setText("Loading stats...");
        }

        downloadBackground(allegiance.lastPhotoUrl);

        // The page takes the team's primary colour, and every text and the divider line take the
        // team's contrast colour.
        getView().setBackgroundColor(allegiance.getTeam().primaryColor);
        teamNameView.setTextColor(allegiance.getTeam().getContrastColor());
        albumNameView.setTextColor(allegiance.getTeam().getContrastColor());
        countsView.setTextColor(allegiance.getTeam().getContrastColor());
        lineView.setBackgroundColor(allegiance.getTeam().getContrastColor());

        // Runs last so the tab indicators also pick up the team's contrast colour.
        updateTabIndicator();
    }

    private void downloadBackground(String imageUrl)
    {
        // A null URL is passed on as a null String instead of going through Uri.parse.
        if (imageUrl == null)
        {
            backgroundView.setImageURI(imageUrl);
        }
        else
        {
            backgroundView.setImageURI(Uri.parse(imageUrl));
        }
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo()
    {
        // Gives the navigation bar an empty title, a transparent background and -1 for the
        // mid-left button image.
        return new NavigationBarInfo()
        {
            @Override
            public String getTitle()
            {
                return "";
            }

            @Override
            public boolean showTransparentBackground()
            {
                return true;
            }

            @Override
            public int getMidLeftButtonImage()
            {
                return -1;
            }
        };
    }

    private void setupTab(final String name, String title, Class<?> fragmentClass)
    {
        // Each tab's indicator is its own profile_tab view, whose text shows the given title.
        View tabView = LayoutInflater.from(MainActivity.getContext()).inflate(R.layout.profile_tab, null);
        TextView titleTextView = (TextView) tabView.findViewById(R.id.profile_tab_text);
        titleTextView.setText(title);

        // Each tab fragment gets its own Bundle carrying the same allegiance under the key
        // "allegiance".
        Bundle args = new Bundle();
        args.putSerializable("allegiance", allegiance);
        String tabTag = name + ":";

        if (allegiance != null)
        {
            if (allegiance.profile != null)
            {
                tabTag = tabTag + allegiance.profile.user.userId + ":";
            }
            tabTag = tabTag + ":" + allegiance.tagId;
        }

        // The tab spec tag joins the tab name, the profile's user id and the allegiance tagId with
        // colons, for example "photos:" + userId + ":" + tagId.
        tabHost.addTab(tabHost.newTabSpec(name + ":" + allegiance.profile.user.userId + ":" + allegiance.tagId).setIndicator(tabView), fragmentClass, args);
    }

    @Override
    public void onTabChanged(String s)
    {
        updateTabIndicator();
        // scrollView is assigned later in onCreateView than this listener is registered. Before
        // that point a tab change only updates the indicators. Switching tabs while the full cover
        // shows minimizes the header so the new tab's content comes into view.
        if (scrollView != null && headerState == HeaderState.COVER)
        {
            scrollToBottom();
        }
    }

    private void updateTabIndicator()
    {
        Team team = null;
        if (allegiance != null)
        {
            team = allegiance.getTeam();
        }
        // Without a team nothing is recoloured. Otherwise every tab gets the contrast colour, with
        // alpha 1 for the current tab and 0.25 for the rest.
        if (team != null)
        {
            for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++)
            {
                View tabView = tabHost.getTabWidget().getChildTabViewAt(i);
                View indicator = tabView.findViewById(R.id.profile_tab_indicator);
                if (i == tabHost.getCurrentTab())
                {
                    indicator.setBackgroundColor(team.getContrastColor());
                    indicator.setAlpha(1);
                }
                else
                {
                    indicator.setBackgroundColor(team.getContrastColor());
                    indicator.setAlpha(0.25f);
                }
            }
        }
    }
}
