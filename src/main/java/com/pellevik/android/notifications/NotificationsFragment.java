/*
 * Shows the signed-in user's notifications as a paginated, pull-to-refresh list with
 * swipe-to-delete. onViewCreated sets up the RecyclerView, the adapter and the refresh layout,
 * then calls refresh. refresh fetches the first page, and loadMore chains further pages whenever
 * the list end is reached. The current PaginatedNotificationList is shared state between the two.
 * loadMore compares it by identity to tell whether a refresh replaced the list while a page
 * request was in flight. Every Rx request is collected in one CompositeSubscription that
 * onDestroyView clears, and the navigation bar's CLEAR button marks all notifications viewed and
 * then refreshes.
 */
package com.pellevik.android.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.SwipeToDeleteCallback;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.main.NavigationBarInfo;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.Notification;
import com.pellevik.android.webservice.PaginatedNotificationList;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiResponse;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class NotificationsFragment extends Fragment implements NavigationBarInfo.Provider, SwipeRefreshLayout.OnRefreshListener {

    /**
     * A pull-to-refresh that comes within 30 seconds (30 * 1000 ms) of lastRefresh only stops the
     * spinner; it does not reload.
     */
    private static final long REFRESH_TIME = 30 * 1000L;
    /**
     * Collects every request subscription so that onDestroyView can unsubscribe them in one call.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private NotificationsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * This is the first-page response, which later pages are merged into. loadMore also uses its
     * identity to detect a refresh that happened while a page was loading.
     */
    private PaginatedNotificationList notifications;

    /**
     * Prevents a second page request while one is in flight, and is cleared on each outcome of
     * that request.
     */
    private boolean isLoadingMore;

    /**
     * This is the requested state only. The layout is actually enabled only while this flag is set
     * and the list is scrolled to the top.
     */
    private boolean swipeRefreshEnabled;

    private long lastRefresh;

    private AlertDialog deleteAlertDialog;
    private ProgressDialog waitingDialog;

    public static void show() {
        final NotificationsFragment fragment = new NotificationsFragment();
        MainActivity.getInstance().showFragment(fragment, true, "notifications", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_refresh, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // list
        recyclerView = view.findViewById(R.id.recycler_view);
        configureRecycler();

        // refresh layout
        swipeRefresh = view.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh
                .setColorSchemeResources(R.color.grey_2, R.color.grey_1, R.color.grey_8, R.color.grey_17);

        refresh();
    }

    private void configureRecycler() {
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new NotificationsAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // More is loaded once scrolling stops with the last adapter position visible. For
                // example, with 20 rows, a last visible position of 19 is at least 19, so loadMore
                // runs.
                if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    loadMore();
                }

                onRecyclerViewScrollStateChanged(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The enabled state is recomputed on every scroll, so pull-to-refresh only works
                // at the top of the list.
                updateSwipeRefreshLayoutEnabled();

                onRecyclerViewScrolled(dx, dy);
            }
        });

        // register the list with the main activity's horizontal scroll handling
        MainActivity.getInstance().addHorizontalScrollView(recyclerView);

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(getActivity());
        swipeToDeleteCallback.setOnSwipedCallback(new SwipeToDeleteCallback.OnSwipedCallback() {
            @Override
            public void onDeleted(RecyclerView.ViewHolder viewHolder) {
                // The position is read at swipe time and passed along so the confirmation dialog
                // can restore or remove that same row.
                int position = viewHolder.getAdapterPosition();
                final Notification notification = adapter.getNotification(position);

                deleteNotification(notification, position);
            }
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // remove hook
        MainActivity.getInstance().removeHorizontalScrollView(recyclerView);

        // The dialog is dismissed here so it cannot outlive the view whose adapter its buttons act
        // on.
        if (deleteAlertDialog != null && deleteAlertDialog.isShowing()) {
            deleteAlertDialog.dismiss();
        }

        hideWaiting();

        // Clearing unsubscribes pending requests so their callbacks cannot touch the destroyed
        // views. isLoadingMore is reset because a cut-off page request will never clear it.
        compositeSubscription.clear();
        isLoadingMore = false;
    }

    /**
     * The user must confirm before anything is deleted. Confirming calls delete, while the cancel
     * button or a back-press only rebinds the swiped row so it reappears.
     */
    private void deleteNotification(final Notification notification, final int position) {
        deleteAlertDialog = AlertUtil.createAlertDialog(getActivity(),
                R.string.delete_notification_title,
                R.string.delete_notification_message,
                R.string.delete_notification_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        delete(notification, position);
                        DebugUtil.log("notification deleted >>> id:" + notification.id + " message:" + notification.message);
                    }
                }, R.string.delete_notification_cancel,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                adapter.cancelRemoveItem(position);
            }
        });

        deleteAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.cancelRemoveItem(position);
            }
        });

        deleteAlertDialog.show();
    }

    private void updateSwipeRefreshLayoutEnabled() {
        boolean enabled = isSwipeRefreshEnabled();

        swipeRefresh.setEnabled(enabled);
    }

    private boolean isSwipeRefreshEnabled() {
        // Before the recycler is configured there is no scroll position to check, so only the flag
        // counts.
        if (layoutManager == null) {
            return swipeRefreshEnabled;
        }

        // A position of 0 means the first row is fully visible. -1 is returned when no row is
        // fully visible, for example in an empty list, and that is also treated as the top.
        boolean isOnTop = layoutManager.findFirstCompletelyVisibleItemPosition() <= 0;
        return swipeRefreshEnabled && isOnTop;
    }

    private void enableSwipeRefreshing() {
        swipeRefreshEnabled = true;

        updateSwipeRefreshLayoutEnabled();
    }

    private void disableSwipeRefreshing() {
        swipeRefreshEnabled = false;

        updateSwipeRefreshLayoutEnabled();
    }

    private void onRecyclerViewScrolled(int dx, int dy) {}
    private void onRecyclerViewScrollStateChanged(int newState) {}

    @Override
    public void onResume() {
        super.onResume();
    }

    private void checkRefresh() {
        // Elapsed time is measured in milliseconds from lastRefresh and compared with
        // REFRESH_TIME.
        long now = System.currentTimeMillis();
        if (now - lastRefresh > REFRESH_TIME) {
            refresh();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void refresh() {
        // Pull-to-refresh is turned off before the login check, so a second pull cannot start
        // another request. When the user is not logged in, it stays off and nothing is fetched.
        disableSwipeRefreshing();

        if (AppSettings.getInstance().loginState != AppSettings.LoginState.LOGGED_IN) {
            return;
        }

        swipeRefresh.setRefreshing(true);
        Subscription subscription = WebService.requestNotificationList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PaginatedNotificationList>() {
            @Override
            public void onCompleted() {
                // Both completion and error turn the spinner off and allow pull-to-refresh again.
                swipeRefresh.setRefreshing(false);
                enableSwipeRefreshing();
            }

            @Override
            public void onError(Throwable e) {
                swipeRefresh.setRefreshing(false);
                enableSwipeRefreshing();

                DebugUtil.logError(e);
            }

            @Override
            public void onNext(PaginatedNotificationList response) {
                // Once the list has loaded, the unread count is reset to 0 and the system
                // notifications are cleared.
                NotificationManager.getInstance().updateCount(0);
                NotificationManager.getInstance().clearAndroidNotifications();

                notifications = response;

                // Swapping replaces every row, including any loading row, before loadMore checks
                // whether a next page exists.
                adapter.swapItems(notifications.allItems);

                loadMore();
            }
        });
        compositeSubscription.add(subscription);
    }

    /**
     * Loading is allowed only when a list is held, it has a next-page URL and no page is already
     * loading. visibleCount is last minus first visible position; for example, 3 and 9 give 6,
     * which is compared with the adapter's item count.
     */
    private boolean checkShouldLoadMore() {
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int visibleCount = lastVisiblePosition - firstVisiblePosition;

        return notifications != null
                && notifications.nextListURL != null
                && !isLoadingMore
                && visibleCount <= adapter.getItemCount();
    }

    public void loadMore() {
        if (!checkShouldLoadMore()) {
            return;
        }

        // The flag and the loading row are set before the request. The held list is captured so
        // that the callbacks can tell whether refresh replaced it in the meantime.
        isLoadingMore = true;
        adapter.startLoadingMore();
        final PaginatedNotificationList requested = notifications;

        Subscription subscription = WebService.requestMoreNotifications(notifications.nextListURL)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PaginatedNotificationList>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                DebugUtil.logError(e);

                // A refresh since the request has already dropped the loading row.
                if (notifications == requested) {
                    adapter.stopLoadingMore();
                }
                isLoadingMore = false;
            }

            @Override
            public void onNext(PaginatedNotificationList paginated) {
                // A refresh since the request has already dropped the loading row.
                if (notifications != requested) {
                    isLoadingMore = false;
                    // The page belonged to the replaced list and is discarded, and loading is
                    // retried against the new list's next-page URL.
                    loadMore();
                    return;
                }

                // The loading row is removed first, so the appended rows start right after the
                // last real notification.
                adapter.stopLoadingMore();

                // The page is merged into the held list before its items are added to the adapter.
                notifications.appendPaginatedList(paginated);

                adapter.appendItems(paginated.allItems);

                isLoadingMore = false;
            }
        });
        compositeSubscription.add(subscription);
    }

    private void confirmClearNotifications() {
        AlertUtil.show("Mark all as viewed?", null, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearNotifications();
            }
        }, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A non-cancelable waiting dialog covers the request. After a successful reply with a body the
     * list is reloaded, and a failure only hides the dialog.
     */
    private void clearNotifications() {
        Analytics.notificationCleared();
        showWaiting(R.string.waiting);
        WebService.markAllNotificationViewed(new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject body) {
                hideWaiting();
                if (body != null) {
                    refresh();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject body) {
                hideWaiting();
            }
        });
    }

    @Override
    public NavigationBarInfo getNavigationBarInfo() {
        return new NavigationBarInfo() {
            @Override
            public boolean handleRightClick() {
                // The right button opens the "Mark all as viewed?" confirmation instead of
                // clearing straight away.
                confirmClearNotifications();
                return true;
            }

            @Override
            public String getRightButtonText() {
                return "CLEAR";
            }

            @Override
            public String getTitle() {
                return "NOTIFICATIONS";
            }
        };
    }

    @Override
    public void onRefresh() {
        // Pulls from the refresh layout go through the 30-second check rather than calling refresh
        // directly.
        checkRefresh();
    }

    private void showWaiting(int messageResId) {
        // The dialog is created once and then reused with a new message for each operation. It is
        // non-cancelable, so the user cannot dismiss it while a request runs.
        if (waitingDialog == null) {
            Activity waitingActivity = getActivity();
            waitingDialog = new ProgressDialog(waitingActivity);
            waitingDialog.setCancelable(false);
        }

        String message = getResources().getString(messageResId);
        waitingDialog.setMessage(message);

        waitingDialog.show();
    }

    private void hideWaiting() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    private void delete(final Notification notification, final int position) {
        showWaiting(R.string.delete_notification_deleting);

        // The server call needs the current user's id and the notification id, both as strings.
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String notificationId = String.valueOf(notification.id);

        // The delete request runs on the io scheduler and its results arrive on the main thread,
        // where the adapter can be touched.
        Subscription subscription = UserOperations.getInstance().api().deleteIndividualNotification(userId, notificationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse>() {
                    @Override
                    public void call(ApiResponse apiResponse) {
                        hideWaiting();
                        // Success removes the row at the position captured at swipe time, while an
                        // error rebinds that row so the swiped item comes back.
                        adapter.removeItem(position);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        DebugUtil.logError(throwable);
                        hideWaiting();
                        adapter.cancelRemoveItem(position);
                    }
                });
        compositeSubscription.add(subscription);
    }
}
