/*
 * Shows a profile's or an allegiance's photo posts as an infinite list whose rows each hold up to
 * three posts, drawn by PhotosView. onCreate builds the Feed once from the "profile" argument, or
 * else from the "allegiance" argument, and makes the fragment its own list adapter. onResume then
 * reloads the first page on every resume. Network handlers run in synchronous mode and move to the
 * UI thread before touching the feed or the loading indicator; refresh replaces the feed's pages
 * and onLoadMore appends the next one. The adapter methods derive row count, items and ids from
 * feed.posts.allItems in groups of three.
 */
package com.pellevik.android.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.InfiniteListFragment;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.Feed;
import com.pellevik.android.feed.FeedType;
import com.pellevik.android.webservice.Allegiance;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.PaginatedFeed;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PhotosFragment extends InfiniteListFragment {

    /**
     * A feed assigned before onCreate is kept; onCreate builds one only while this is still null.
     */
    public Feed feed;
    private long lastRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (feed == null) {
            Profile profile = (Profile) getArguments().getSerializable("profile");
            if (profile != null) {
                feed = Feed.feedWithType(FeedType.PHOTOS_BY_PROFILE, profile.user);
            } else {
                Allegiance allegiance = (Allegiance) getArguments().getSerializable("allegiance");
                if (allegiance != null) {
                    // The team id becomes a string through concatenation, and a missing team
                    // passes null as the extra feed parameter.
                    feed = Feed.feedWithType(FeedType.PHOTOS_BY_ALLEGIANCE_AND_USER, allegiance.profile.user, (allegiance.getTeam() != null) ? "" + allegiance.getTeam().teamId : null);
                }
            }
        }
        // The fragment itself implements the adapter methods below.
        setListAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.list_nested_with_loading, container, false);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        // The 5dp top padding leaves a gap above the first row of tiles.
        lv.setPadding(0, ScreenUtil.dotsToPixels(5), 0, 0);
        lv.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.app_background));
        // The fragment also receives the list's scroll events.
        lv.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the first page, which replaces any pages appended by onLoadMore.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Replaces the feed's pages with the given page, which may be null, then calls notifyObservers
     * so the rows can be rebuilt.
     */
    private void resetFeed(PaginatedFeed paginatedFeed) {
        feed.refreshPaginatedList(paginatedFeed);
        notifyObservers();
    }

    protected void refresh() {
        lastRefresh = System.currentTimeMillis();
        // The loading flag is set here and cleared on success or failure.
        loading = true;
        LoadingUtil.showLoading(getView());

        WebService.requestPaginatedFeed(feed.getRefreshURL(), new FCJsonResponseHandler() {
            @Override
            public boolean getUseSynchronousMode() {
                // In synchronous mode the callbacks run on the thread that made the request, which
                // is why both handlers move their UI work to the main thread.
                return true;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                PaginatedFeed parsedFeed;
                if (response != null) {
                    parsedFeed = new PaginatedFeed();
                    parsedFeed.fromJSON(response);
                } else {
                    parsedFeed = null;
                }
                final PaginatedFeed newFeed = parsedFeed;
                View view = getView();
                // When the fragment has no view, the parsed page is dropped and the loading flag
                // stays set.
                if (view == null) {
                    return;
                }
                // posting to the view runs the update on the UI thread, where the feed and list
                // may be changed.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtil.hideLoading(getView());
                        lastRefresh = System.currentTimeMillis();
                        loading = false;
                        resetFeed(newFeed);

                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject errorResponse) {
                loading = false;
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtil.hideLoading(getView());
                        if (errorResponse != null) {
                            // Only the "status" object of the error body is passed to the default
                            // error display.
                            WebService.showDefaultError(errorResponse.optJSONObject("status"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getCount() {
        if (feed.posts != null && feed.posts.allItems != null) {
            // Each row takes three posts, rounded up. For example, 7 posts give ceil(7/3) = 3 rows
            // holding 3, 3 and 1 posts.
            return (int) Math.ceil((float) feed.posts.allItems.size() / 3.0f);
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // A row's item is its first post, or null for a row past the end.
        List<NewsFeedPost> posts = getPosts(position);
        if (posts.size() > 0) {
            return posts.get(0);
        }
        return null;
    }


    // Each row shows up to three posts
    private List<NewsFeedPost> getPosts(int i) {
        // For example, with 7 posts, row 2 gives 3*2 = 6 < 7, maxIndex = min(9, 7) = 7, and
        // subList(6, 7) holds one post. Row 3 gives 9 >= 7 and an empty list.
        if (feed == null || feed.posts == null || (3 * i >= feed.posts.allItems.size())) {
            return new ArrayList<NewsFeedPost>(0);
        } else {
            int maxIndex = Math.min(3*i + 3, feed.posts.allItems.size());
            return feed.posts.allItems.subList(3*i, maxIndex);
        }
    }

    @Override
    public long getItemId(int position) {
        List<NewsFeedPost> posts = getPosts(position);
        if (posts.size() > 0) {
            // The row id is its first post's serverId parsed as a long, which hasStableIds depends
            // on; a serverId that is not a decimal number makes parseLong throw
            // NumberFormatException.
            return Long.parseLong(posts.get(0).serverId);
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new PhotosView(MainActivity.getContext());
        }
        DebugUtil.log("i=" + 3 * position);
        ((PhotosView) convertView).setPosts(getPosts(position), (position % 2 == 0));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Returning false keeps the list from ever treating the adapter as empty, even when there
        // are no rows.
        return false;
    }

    @Override
    public void onLoadMore(int i, int i1) {
        if (feed != null && feed.posts != null) {
            WebService.requestNextSetOfPaginatedData(feed.posts, new FCJsonResponseHandler() {
                @Override
                public boolean getUseSynchronousMode() {
                    return true;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null)  {
                        final PaginatedFeed nextPage = new PaginatedFeed();
                        nextPage.fromJSON(response);
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The next page is appended on the UI thread, the same thread on
                                // which getCount and getView read the feed.
                                feed.addPaginatedList(nextPage);
                                loadMoreFinished();
                            }
                        });

                    } else {
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadMoreFinished();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    DebugUtil.log("status code: " + statusCode);
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreFinished();
                        }
                    });
                }
            });

        }
    }
}
