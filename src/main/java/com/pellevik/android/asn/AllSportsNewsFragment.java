package com.pellevik.android.asn;

import android.os.Bundle;
import android.view.View;

import com.pellevik.android.AppSettings;
import com.pellevik.android.feed.Feed;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.User;

/**
 * The slide menu's "All Sports News" screen: the news feed of the All Sports News account,
 * AppSettings.ASN_USER_ID, i.e. the USER feed {@code /v1/feed?posterFilter=123154} built by
 * Feed.feedForUser, shown by the home feed's own list (NewsFeedFragment, as TeamFeedFragment
 * does for a team). The code names no other ASN endpoint or URL, and that constant and
 * Feed.feedForUser are otherwise unused, so this is the screen it implies. As on a team feed, the
 * composer and the chat button are hidden; the navigation bar shows the feed's title.
 */
public class AllSportsNewsFragment extends NewsFeedFragment {

    public static final String TAG = AllSportsNewsFragment.class.getSimpleName();

    private static final String ASN_NAME = "All Sports News";

    public static AllSportsNewsFragment newInstance() {
        return new AllSportsNewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which would otherwise use the default feed.
        User asnUser = new User(AppSettings.ASN_USER_ID);
        asnUser.fullName = ASN_NAME;
        feedModel = Feed.feedForUser(asnUser);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        composer.setVisibility(View.GONE);
        chatButton.setVisibility(View.GONE);
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public String getTitle() {
                // "ALL SPORTS NEWS", as Feed.feedForUser upper-cases the name.
                return feedModel.title;
            }
        };
    }
}
