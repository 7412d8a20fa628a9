/*
 * Shows the events of one channel, given through show, in a pull-to-refresh list. A refresh
 * fetches that channel's events from OnAirEventsManager on an io thread and replaces the adapter
 * items on the main thread. The fragment also listens for pushed event changes and applies only
 * those whose channel id matches its own. A tips dialog may appear once per process unless the
 * user opted out. onDestroyView releases the subscriptions, the dialog and the listener.
 */
package com.pellevik.android.onair;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pellevik.android.AppSettings;
import com.pellevik.android.BaseFragment;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.onair.model.OnAirChannel;
import com.pellevik.android.onair.model.OnAirEvent;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OnAirEventsFragment extends BaseFragment implements NavigationBarInfo.Provider,OnAirEventsManager.OnEventChangeListener {

	public static final String TAG = OnAirEventsFragment.class.getSimpleName();

	/**
	 * Static, so across all instances the tips appear at most once while the process lives; the
	 * saved setting suppresses them permanently.
	 */
	private static boolean hasShownTips = false;

	private SwipeRefreshLayout refreshLayout;
	private RecyclerView recyclerView;
	private OnAirEventsAdapter adapter;

	private CompositeSubscription compositeSubscription;

	private List<OnAirEvent> originList;

	private AlertDialog tips;

	/**
	 * Set only by show. Without it, refresh and onEventChange both return early and the list stays
	 * empty.
	 */
	private OnAirChannel channel;

	public static void show(OnAirChannel channel) {
		OnAirEventsFragment fragment = new OnAirEventsFragment();
		fragment.channel = channel;
		MainActivity.getInstance().showFragment(fragment, true, TAG, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		compositeSubscription = new CompositeSubscription();
		return inflater.inflate(R.layout.fragment_on_air_events, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		refreshLayout.setColorSchemeResources(R.color.grey_2, R.color.grey_1, R.color.grey_8, R.color.grey_17);

		recyclerView = (RecyclerView) view.findViewById(R.id.event_list_recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new OnAirEventsAdapter(getActivity());
		// Set before the first swapItems so the channel label row is included.
		adapter.channel = channel;
		recyclerView.setAdapter(adapter);
		// Registered before the first fetch, so a pushed change and the fetched list can both
		// arrive, and whichever is applied last decides the items.
		OnAirEventsManager.getInstance(getActivity()).addValueEventsListener(this);
		refresh();

		// Shown only when the user has not opted out and it has not appeared earlier in this
		// process.
		if (!AppSettings.getInstance().dontShowOnAirTips && !hasShownTips) {
			showTutorialsDialog();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reconnects the Firebase Realtime Database client each time the fragment starts.
		FirebaseDatabase.getInstance().goOnline();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (compositeSubscription != null && !compositeSubscription.isUnsubscribed()) {
			compositeSubscription.unsubscribe();
		}

		if (tips != null && tips.isShowing()) {
			tips.dismiss();
		}
		OnAirEventsManager.getInstance(getActivity()).removeValueEventsListener();
	}

	private void refresh() {
		// With no channel there is nothing to fetch, and the spinner is stopped so it does not
		// stay visible.
		if ( channel == null) {
			refreshLayout.setRefreshing(false);
			return;
		}
		final Subscription subscription = OnAirEventsManager.getInstance(getActivity().getApplicationContext()).getEventsByChannelid(channel.getId(),null)
                .subscribeOn(Schedulers.io())
	            .observeOn(AndroidSchedulers.mainThread())
	            .subscribe(new Action1<List<OnAirEvent>>() {
	                @Override
	                public void call(List<OnAirEvent> onAirEvents) {
	                    refreshLayout.setRefreshing(false);

	                    originList = onAirEvents;
	                    adapter.swapItems(originList);
	                }
	            }, new Action1<Throwable>() {
	                @Override
	                public void call(Throwable throwable) {
	                	// The error is shown to the user as a toast as well as being logged.
	                	showToast(throwable.getMessage());
	                    refreshLayout.setRefreshing(false);
	                    DebugUtil.logError(throwable);
	                }
	            });
		compositeSubscription.add(subscription);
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


	/**
	 * The second button is the opt-out: it saves dontShowOnAirTips so later visits skip the
	 * dialog.
	 */
	private void showTutorialsDialog() {
		tips = AlertUtil.createAlertDialog(getActivity(), R.string.on_air_tips_title, R.string.on_air_tips_message,
				R.string.alert_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.on_air_tips_dont_show_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						final AppSettings settings = AppSettings.getInstance();
						settings.dontShowOnAirTips = true;
						settings.saveSettings();
					}
				});
		tips.show();
		// Set as soon as the dialog is shown, whichever button is then chosen.
		hasShownTips = true;
	}

	@Override
	public void onEventChange(List<OnAirEvent> value,String channelId) {
	if ( channel == null) {
		return;
	}

	DebugUtil.log("page ID: " + channel.getId() + ",channelId" + channelId  );

	// Events for other channels are ignored; channel ids compare case-insensitively.
	if( channel.getId().equalsIgnoreCase(channelId) == true) {
		originList = value;
		adapter.swapItems(originList);
	}
	}
}
