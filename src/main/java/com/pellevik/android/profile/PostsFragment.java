/*
 * Shows one user's posts as an endlessly scrolling list, with the fragment acting as its own list
 * adapter and as the listener for each post row. onCreate chooses the feed from the fragment
 * arguments: either a whole profile, or an allegiance's user together with its team. onResume and
 * post deletion reload the first page through refresh, and onLoadMore appends later pages. Network
 * replies are parsed into PaginatedFeed objects and handed to the shared feed only on the main
 * thread. The adapter methods read feed.posts.allItems for counts, rows and ids.
 */
package com.pellevik.android.profile;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AnimationUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.InfiniteListFragment;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.common.ScreenUtil;
import com.pellevik.android.feed.Feed;
import com.pellevik.android.feed.FeedType;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.feed.cells.PostView;
import com.pellevik.android.webservice.Allegiance;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.PaginatedFeed;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.WebService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PostsFragment extends InfiniteListFragment implements PostView.PostViewListener {
    /**
     * Built once and kept across resumes. It stays null when the arguments carry neither a profile
     * nor an allegiance.
     */
    public Feed feed;

    private long lastRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create feed in onCreate because onResume may be called multiple
        // times
        if (feed == null) {
            // A profile argument takes priority; the allegiance argument is only read when no
            // profile was passed.
            Profile profile = (Profile) getArguments().getSerializable("profile");
            if (profile != null) {
                feed = Feed.feedWithType(FeedType.PROFILE, profile.user);
            } else {
                // Look for data passed in that we can fill in with other member
                // data
                Allegiance allegiance = (Allegiance) getArguments().getSerializable("allegiance");
                if (allegiance != null) {
                    // The feed is keyed by the allegiance's user and its team id, with the numeric
                    // id turned into text by string concatenation.
                    feed = Feed.feedWithType(FeedType.POSTS_BY_ALLEGIANCE_AND_USER, allegiance.profile.user,
                            allegiance.getTeam().teamId + "");
                }
            }
        }

        // The fragment itself is the adapter, so the getCount, getItem, getView and id overrides
        // below drive what the list shows.
        setListAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view returned by super is not used; the layout inflated next replaces it.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.list_nested_with_loading, container, false);

        // set up list view
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // Adds a 5 dp gap, converted to pixels, above the first row.
        list.setPadding(0, ScreenUtil.dotsToPixels(5), 0, 0);
        list.setBackgroundColor(MainActivity.getInstance().getResources().getColor(R.color.app_background));
        // Scroll events are delivered to this fragment itself.
        list.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the first page on every resume, replacing whatever pages were loaded
        // before.
        refresh();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Swaps the loaded pages for the fresh first page, which may be null when the reply had no
     * body, then calls notifyObservers so the rows can be redrawn.
     */
    private void resetFeed(final PaginatedFeed paginatedFeed) {
        feed.refreshPaginatedList(paginatedFeed);
        notifyObservers();
    }

    /**
     * Sets loading and shows the spinner before the request, then clears both when a reply
     * arrives. On success the whole list is replaced, not appended to.
     */
    protected void refresh() {
        this.lastRefresh = System.currentTimeMillis();
        loading = true;

        LoadingUtil.showLoading(getView());

        WebService.requestPaginatedFeed(feed.getRefreshURL(), new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                PaginatedFeed paginatedFeed = null;
                // A null response still reaches resetFeed, which then passes null to
                // refreshPaginatedList.
                if (response != null) {
                    paginatedFeed = new PaginatedFeed();
                    paginatedFeed.fromJSON(response);
                }

                final PaginatedFeed finalFeed = paginatedFeed;
                // Synchronous mode is requested below, so callbacks may run off the main thread;
                // view and feed updates are therefore posted here.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtil.hideLoading(getView());
                        lastRefresh = System.currentTimeMillis();
                        loading = false;
                        resetFeed(finalFeed);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, final JSONObject response) {
                // loading is cleared on the callback thread, ahead of the posted UI work.
                loading = false;
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingUtil.hideLoading(getView());

                        // An error is shown only when the server sent a body. optJSONObject yields
                        // null if that body has no status object.
                        if (response != null) {
                            WebService.showDefaultError(response.optJSONObject("status"));
                        }

                    }
                });
            }

            // Asks the HTTP library to run callbacks on the thread that handled the request
            // instead of posting them to a looper, which is why every UI change above is wrapped
            // in runOnUiThread.
            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        NewsFeedDetailFragment.show(getPost(position));
    }

    @Override
    public int getCount() {
        // Zero while no page has loaded or the page has no item list.
        return feed.posts != null && feed.posts.allItems != null ? feed.posts.allItems.size() : 0;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, so the ListView never swaps in its empty view, even with zero
        // posts.
        return false;
    }

    @Override
    public Object getItem(int position) {
        return getPost(position);
    }

    private NewsFeedPost getPost(int position) {
        // Returns null for positions past the loaded items. For example, with 20 posts loaded,
        // position 20 gives null.
        return feed != null && feed.posts != null && feed.posts.allItems.size() > position ? feed.posts.allItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        NewsFeedPost post = getPost(position);
        // The server id must parse as a long, or parseLong throws; a missing post maps to id 0.
        // These ids are what hasStableIds promises.
        return post != null ? Long.parseLong(post.serverId) : 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostView postView;
        // New rows are inflated and wired to this listener once. Recycled rows already have the
        // listener and only receive new post data.
        if (convertView == null) {
            postView = (PostView) LayoutInflater.from(getActivity()).inflate(R.layout.feed_post_summary, parent, false);
            postView.setListener(this);
        } else {
            postView = (PostView) convertView;
        }
        postView.setPost(getPost(position));
        return postView;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same PostView layout, so recycled views are always of the right kind.
        return 0;
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        // Nothing is requested until a first page exists. The current page object is passed so the
        // service can ask for the page after it.
        if (feed != null && feed.posts != null) {
            final PaginatedFeed paginatedFeed = feed.posts;
            WebService.requestNextSetOfPaginatedData(paginatedFeed, new FCJsonResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        final PaginatedFeed paginatedFeed = new PaginatedFeed();
                        paginatedFeed.fromJSON(response);

                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The new page is appended to the earlier pages rather than
                                // replacing them.
                                feed.addPaginatedList(paginatedFeed);
                                loadMoreFinished();
                            }
                        });
                    } else {
                        // loadMoreFinished runs on each outcome, including an empty body here and
                        // a failure below, so the load-more state is closed every time.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadMoreFinished();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    DebugUtil.log("status code: " + statusCode);
                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreFinished();
                        }
                    });
                }

                @Override
                public boolean getUseSynchronousMode() {
                    return true;
                }
            });
        }
    }

    /**
     * Plays the vote animation over the row of the given post. The row's top within the list is
     * added to viewFrame.top. For example, with first visible position 10 and the post at position
     * 12, child index 2 has a top of 300 px, so viewFrame.top grows by 300. If the post is not on
     * screen, the frame is used unchanged. The overlay needs the root view to be a RelativeLayout.
     */
    @Override
    public void showLikeAnimation(String postServerId, boolean like, Rect viewFrame) {
        ListView list = getListView();
        if (list == null || !(getView() instanceof RelativeLayout)) {
            return;
        }

        int resourceId;
        if (like) {
            resourceId = R.drawable.upvote_animation;
        } else {
            resourceId = R.drawable.downvote_animation;
        }

        // The child index moves in step with the adapter position, because ListView children start
        // at the first visible position.
        int convertChildPosition = 0;
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
            Object obj = list.getAdapter().getItem(i);
            if (obj != null && obj instanceof NewsFeedPost && ((NewsFeedPost) obj).serverId.equals(postServerId)) {
                View v = list.getChildAt(convertChildPosition);
                if (v != null) {
                    viewFrame.top += v.getTop();
                    break;
                }
            }
            ++convertChildPosition;
        }

        AnimationUtil.animateOverlayImage(resourceId, (RelativeLayout) getView(), viewFrame);
    }

    @Override
    public void onPostDelete() {
        // A deleted post is handled by reloading the first page, not by removing the row locally.
        refresh();
    }
}
