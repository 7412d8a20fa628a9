/*
 * A team-scoped news feed that reuses NewsFeedFragment's list methods but adds an extra row at
 * position 0 holding Everyone and Following tabs. Every other position is shifted down by one
 * before it is passed to the parent. A tab click sets followingMode, updates the tab states and
 * rebuilds feedModel with Feed.feedWithTeam before refreshing. Polling is switched off, and the
 * composer and chat button are hidden.
 */
package com.pellevik.android.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.posting.ComposeFragment;
import com.pellevik.android.webservice.teams.Team;

/**
 * Fragment containing the team-specific news feed.  All news feed posts displayed here must be related to the team.
 */
public class TeamFeedFragment extends NewsFeedFragment implements NavigationBarInfo.Provider {
    private Team team;
    private TextView everyoneTab;
    private TextView followingTab;
    private boolean followingMode;

    public TeamFeedFragment() {
        // Set in the constructor so the flag is in place before any lifecycle method of the parent
        // runs.
        shouldPollForNewPosts = false;
    }

    public static void show(Team team) {
        TeamFeedFragment fragment = new TeamFeedFragment();
        fragment.team = team;
        MainActivity.getInstance().showFragment(fragment, true, "team-feed", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // feedModel is assigned before super.onCreate so the parent starts from the team feed;
        // team must already be set by show.
        feedModel = Feed.feedWithTeam(this.team, this.followingMode);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        composer.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
    }

    private void loadFeed() {
        feedModel = Feed.feedWithTeam(team, followingMode);
        refresh();
    }

    private void updateTabs() {
        // The selected tab is also disabled, so it cannot be clicked again; for example, with
        // followingMode true, Following is selected and disabled while Everyone is enabled.
        everyoneTab.setSelected(!followingMode);
        everyoneTab.setEnabled(followingMode);

        followingTab.setEnabled(!followingMode);
        followingTab.setSelected(followingMode);
    }

    @Override
    public boolean isEmpty() {
        // Never empty, because the tab row is always present.
        return false;
    }

    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The tab row has no item; for example, position 3 maps to parent item 2.
        if (position == 0) {
            return null;
        }
        return super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The position is shifted to match the parent's items, so a click on the tab row reaches
        // the parent as -1.
        super.onListItemClick(listView, view, position - 1, id);
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is the tab row and type 0 is a feed row, so recycled views are never swapped
        // between the two layouts.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position == 0) {
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.team_tabs, parent, false);
            }

            // Listeners are rebound each time, since a recycled row may come in; the fields always
            // point to the most recently bound tab views.
            everyoneTab = (Button) view.findViewById(R.id.everyone_tab);
            everyoneTab.setOnClickListener(this);
            followingTab = (Button) view.findViewById(R.id.following_tab);
            followingTab.setOnClickListener(this);

            updateTabs();
            return view;
        }

        return super.getView(position - 1, view, parent);
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                return team.name.toUpperCase();
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v == everyoneTab) {
            followingMode = false;
            updateTabs();
            loadFeed();
        } else if (v == followingTab) {
            followingMode = true;
            updateTabs();
            loadFeed();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void composePost(int position) {
        // position is ignored; the composer opens for this team.
        ComposeFragment.show(this, team);
    }

}
