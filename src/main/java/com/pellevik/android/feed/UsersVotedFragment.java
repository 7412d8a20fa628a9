/*
 * Shows the users who voted on a news feed post, as a list that pages in more entries as the user
 * scrolls. The static show() stores the post and pushes the fragment. onCreate then refreshes the
 * post, and on success fills the adapter with the post's like entries. Scrolling near the end
 * requests the next page of the post's paginated likes, appends it to the post's list and resets
 * the adapter with all the items. The loading flag gates paging: it starts true, so no page
 * request can fire before the first refresh succeeds or fails.
 */
package com.pellevik.android.feed;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.LoadingUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedLike;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.PaginatedList;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class UsersVotedFragment extends ListFragment implements NavigationBarInfo.Provider, AbsListView.OnScrollListener
{
	private UsersVotedAdapter adapter;
	private NewsFeedPost post;

	/**
	 * Number of rows left before the end at which the next page is requested.
	 */
	protected int visibleThreshold = 4;
	private int currentPage = 0;
	/**
	 * Starts true, so onScroll cannot request a page until refresh or showError clears it.
	 */
	protected boolean loading = true;

	public static void show(NewsFeedPost post)
	{
		UsersVotedFragment fragment = new UsersVotedFragment();
		// The post is assigned directly, not passed through fragment arguments, so refresh() finds
		// null and does nothing if the fragment is created any other way.
		fragment.post = post;
		MainActivity.getInstance().showFragment(fragment, true, "following", true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the data.
		getData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Clears the container before inflating; attachToRoot is false because the fragment
		// framework attaches the returned view itself.
		container.removeAllViews();
		View view = inflater.inflate(R.layout.list_with_loading, container, false);

		ListView listView = ((ListView)view.findViewById(android.R.id.list));
		listView.setOnScrollListener(this);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// If we already have the items, no need to wait on loading.
		if (this.adapter != null)
		{
			LoadingUtil.hideLoading(view);
		}
		else
		{
			this.adapter = new UsersVotedAdapter(this.getActivity());
		}

		this.setListAdapter(this.adapter);
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Load the next page once the end of the list comes within the threshold.
		if (!this.loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
		{
			this.onLoadMore(this.currentPage + 1, totalItemCount);
			this.loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i)
	{
	}

	protected void getData()
	{
		this.refresh();
	}

	private void showError()
	{
		this.loading = false;
		LoadingUtil.hideLoading(this.getView());
		AlertUtil.show("Error", "Unable to load votes");
	}

	@Override
	public NavigationBarInfo getNavigationBarInfo()
	{
		return new NavigationBarInfo()
		{
			@Override
			public String getTitle()
			{
				// Evaluated left to right, so numeric counts of 3 and 2 give "5 Votes".
				return post.likesCount + post.dislikesCount + " Votes";
			}
		};
	}

	private void refresh()
	{
		if (this.post == null)
			return;

		this.post.refresh(new CoreObjectHandler()
		{
			@Override
			public void onSuccess(CoreObject object)
			{
				loading = false;

				// A missing like list or item list binds an empty list, so the loading view still
				// clears.
				if (post.likes != null && post.likes.allItems != null)
					adapter.setVotes(post.likes.allItems);
				else
					adapter.setVotes(new ArrayList<NewsFeedLike>());

				LoadingUtil.hideLoading(getView());
			}

			@Override
			public void onFail(CoreObject object, boolean timedOut)
			{
				showError();
			}
		});
	}

	private void onLoadMore(final int page, int totalItemCount)
	{
		if (post.likes != null)
		{
			WebService.requestNextSetOfPaginatedData(post.likes, new FCJsonResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response)
				{
					// A null response leaves loading true, so no further page is requested after
					// it.
					if (response != null)
					{
						loading = false;

						PaginatedList<NewsFeedLike> paginatedList = new PaginatedList<NewsFeedLike>();
						paginatedList.fromJSON(response);

						// currentPage advances only on a non-null successful response.
						currentPage += 1;
						post.likes.appendPaginatedList(paginatedList);
						adapter.setVotes(post.likes.allItems);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
				{
					// A failure clears loading, so the next scroll past the threshold tries again.
					loading = false;
					DebugUtil.log("Failed to load votes: " + responseString);
				}
			});
		}
	}
}
