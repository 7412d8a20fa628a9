/*
 * Shows the list of on-air channels in a pull-to-refresh list. Each refresh asks
 * OnAirEventsManager for the channels on an io thread and hands the result to the adapter on the
 * main thread. Subscriptions are collected so they can be dropped together when the view goes
 * away. The fragment registers as the manager's channel listener in onCreateView and unregisters
 * in onDestroyView, so pushed channel changes replace the adapter items directly.
 */
package com.pellevik.android.onair;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.onair.model.OnAirChannel;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OnAirChannelFragment extends BaseFragment implements NavigationBarInfo.Provider, OnAirEventsManager.OnChannelChangeListener {

	public static final String TAG = OnAirChannelFragment.class.getSimpleName();

	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private OnAirChannelAdapter adapter;

	private CompositeSubscription compositeSubscription;

	/**
	 * Last unfiltered list; only a refresh with an empty query stores it, so search results never
	 * overwrite it.
	 */
	private List<OnAirChannel> originList;

	public static void show() {
		OnAirChannelFragment fragment = new OnAirChannelFragment();
		MainActivity.getInstance().showFragment(fragment, true, TAG, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before onViewCreated because refresh, which onViewCreated calls, adds to it.
		compositeSubscription = new CompositeSubscription();
		// Registered before the adapter exists, which is why onDataChange checks the adapter for
		// null.
		OnAirEventsManager.getInstance(getActivity()).addValueChannelsListener(this);
		return inflater.inflate(R.layout.fragment_on_air_channel, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh(null);
			}
		});
		refreshLayout.setColorSchemeResources(R.color.grey_2, R.color.grey_1, R.color.grey_8, R.color.grey_17);

		recyclerView = (RecyclerView) view.findViewById(R.id.event_list_recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new OnAirChannelAdapter(getActivity());
		recyclerView.setAdapter(adapter);
		refresh(null);
	}

	/**
	 * A search is a refresh with the query passed through to the manager.
	 */
	void searchChannels(final String query) {
		refresh(query);
	}

	private void refresh(final String query) {
		// Only an unfiltered load shows the spinner, but both callbacks always stop it.
		if (TextUtils.isEmpty(query)) {
			refreshLayout.setRefreshing(true);
		}
		compositeSubscription.add(OnAirEventsManager.getInstance(getActivity()).getChannlsList(query)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<List<OnAirChannel>>() {
					@Override
					public void call(List<OnAirChannel> list) {
						if (TextUtils.isEmpty(query)) {
							originList = list;
						}
						adapter.swapItems(list);
						refreshLayout.setRefreshing(false);
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						DebugUtil.logError(throwable);
						refreshLayout.setRefreshing(false);
					}
				}));
	}


	@Override
	public NavigationBarInfo getNavigationBarInfo() {
		return new NavigationBarInfo() {
			@Override
			public String getTitle() {
				return "ON AIR";
			}
		};
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unsubscribing drops pending requests so their callbacks stop touching the views of the
		// destroyed hierarchy.
		if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
			compositeSubscription.unsubscribe();
		}
		OnAirEventsManager.getInstance(getActivity()).removeValueChannelsListener();
	}

	@Override
	public void onDataChange(List<OnAirChannel> value) {
		if (adapter != null) {
			// Pushed data replaces the list without updating originList.
			adapter.swapItems(value);
		}
	}
}
