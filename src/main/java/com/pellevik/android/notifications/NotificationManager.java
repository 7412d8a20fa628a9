package com.pellevik.android.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.Notification;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.model.PushTokenBody;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Process-wide singleton that holds the unread count. It polls the count and registers the push
 * token with the server.
 */
public class NotificationManager {

	// 15 minutes
	public static final long POLLING_FREQUENCY = 900000L;

	public static NotificationManager instance;

	private Subscription tokenSubscription;
	private Timer pollingTimer;
	private int count = 0;

	/**
	 * Weak references so listeners don't keep their screens alive. Cleared references are skipped
	 * when notifying.
	 */
	private List<WeakReference<NotificationCountListener>> listeners = new ArrayList<WeakReference<NotificationCountListener>>(5);

	private NotificationManager() {

	}

	/**
	 * Created lazily under the class lock.
	 */
	public static NotificationManager getInstance() {
		synchronized (NotificationManager.class) {
			if (instance == null) {
				instance = new NotificationManager();
			}
		}
		return instance;
	}

	/**
	 * Returns early only while a token subscription is live.
	 */
	public void init(Activity activity) {
		if (tokenSubscription != null && !tokenSubscription.isUnsubscribed()) {
			DebugUtil.log("The notification has been enabled.");
			return;
		}

		if (isGooglePlayServicesAvailable(activity)) {
			subscribeToken();
		}
		// Polling starts whether or not Play Services are present, so counts still refresh without
		// push.
		startPolling();
	}

	/**
	 * A cancelled Timer cannot be reused, so startPolling always creates a new one.
	 */
	public void reset() {
		if (tokenSubscription != null && !tokenSubscription.isUnsubscribed()) {
			tokenSubscription.unsubscribe();
		}

		if (pollingTimer != null) {
			pollingTimer.cancel();
		}
	}

	private boolean isGooglePlayServicesAvailable(Activity activity) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(activity);
		if (result != ConnectionResult.SUCCESS) {
			// The log only covers user-resolvable errors. Any result other than SUCCESS returns
			// false.
			if (googleAPI.isUserResolvableError(result)) {
				DebugUtil.log("The Google Play Service is unavailable.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Each new non-null token is posted on the io scheduler to the device endpoint of the current
	 * user. currentUser must be set when a token arrives.
	 */
	private void subscribeToken() {
		tokenSubscription = new FirebasePushTokenProvider().getTokenObservable()
				.observeOn(Schedulers.io())
				.doOnNext(
			new Action1<String>() {
				@Override
				public void call(String token) {}
			}
				).map(
						new Func1<String, PushTokenBody>() {
							@Override
							public PushTokenBody call(String token) {
								return buildTokenRequest(token);
							}
						}
				).flatMap(
						new Func1<PushTokenBody, Observable<ApiResponse>>() {
							@Override
							public Observable<ApiResponse> call(PushTokenBody pushTokenBody) {
								String url = WebService.getDefaultEndpoint(
										"/v1/user/" + AppSettings.getInstance()
												.currentUser.user.userId + "/device"
								);
								return UserOperations.getInstance().api().pushToken(
										url,
										pushTokenBody
								);
							}
						}
				).subscribe(
						new Action1<ApiResponse> () {
							@Override
							public void call(ApiResponse apiResponse) {
								DebugUtil.log("subscribe to fcm");
							}
						}, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								DebugUtil.logError("subscribeToken", throwable);
							}
						}
				);
	}

	private PushTokenBody buildTokenRequest(String token) {
		return new PushTokenBody(token);
	}

	private void startPolling() {
		DebugUtil.log("NOTIFICATION MANGER START POLLING");
		pollingTimer = new Timer();
		// A delay of 0 runs the first refresh at once, then again every POLLING_FREQUENCY.
		pollingTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				refreshNotificationsCount();
			}
		}, 0, POLLING_FREQUENCY);
	}

	/**
	 * Skipped while logged out, but the timer keeps firing.
	 */
	private void refreshNotificationsCount() {
		if (AppSettings.getInstance().loginState
				== AppSettings.LoginState.LOGGED_IN) {
			DebugUtil.log("NOTIFICATION MANGER REFRESH COUNT");

			WebService.requestNotificationCount(new FCJsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode,
				                      Header[] headers, JSONObject json) {
					DebugUtil.log("NOTIFICATION MANGER REFRESH COUNT: " + json.toString());
					JSONObject payload = WebService.ifSuccessReturnPayload(json);
					// A non-success response leaves the count and poll time unchanged. A missing
					// count becomes 0.
					if (payload != null) {
						updateCount(payload.optInt("count", 0));
						AppSettings.getInstance().currentUser.lastNotifcationPollTime =
								System.currentTimeMillis();
					}
				}

				@Override
				public boolean getUseSynchronousMode() {
					return true;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
				                      Throwable throwable, JSONObject json) {

				}
			});
		}
	}


	public int getCount() {
		return count;
	}

	/**
	 * Negative values are ignored, so decrementing from 0 leaves the count at 0.
	 */
	public void updateCount(int value) {
		if (value >= 0) {
			this.count = value;
			notifyListeners();
		}
	}

	public void open(final Notification notification, boolean fromDrawer) {
		if (fromDrawer) {
			WebService.markNotificationAsOpened(notification.id,
											    new FCJsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
					                      JSONObject json) {
						NotificationManager.getInstance().updateCount(
							NotificationManager.getInstance().getCount() - 1);
					}

					@Override
					public void onFailure(int statusCode,
					                      Header[] headers,
					                      Throwable throwable, JSONObject json) {
					}
				});
		} else {
			WebService.markNotificationAsViewed(notification.id, new FCJsonResponseHandler() {});
		}

		// Routes by action, keyed by p1: POST opens the post, SCORE opens the score screen,
		// anything else opens the profile.
		if (notification.type.action == NotificationActions.POST) {
			NewsFeedDetailFragment.show(notification.p1);
		} else if (notification. type.action == NotificationActions.SCORE) {
			ProfileFragment.showScoreScreen(notification.p1);
		} else {
			ProfileFragment.show(notification.p1);
		}
	}

	public void addChangeListener(NotificationCountListener listener) {
		// Removing first keeps each listener registered at most once.
		removeListener(listener);
		listeners.add(new WeakReference<NotificationCountListener>(listener));
	}

	public void removeListener(NotificationCountListener listener) {
		for (int i = 0; i < listeners.size(); ++i) {
			if (listeners.get(i).get() == listener) {
				listeners.remove(i);
				break;
			}
		}
	}

	private void notifyListeners() {
		// Listeners are told only while MainActivity is alive, on its UI thread. Otherwise the
		// count changes silently.
		if (MainActivity.isAlive()) {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (WeakReference<NotificationCountListener> ref : listeners) {
						NotificationCountListener l = ref.get();
						if (l != null) {
							l.onNotificationCountChange();
						}
					}
				}
			});
		}

	}

	public interface NotificationCountListener {
		void onNotificationCountChange();
	}

	private void registerDevice() {
		DebugUtil.log("NOTIFICATION MANGER REGISTER DEVICE");
		if (AppSettings.getInstance().notificationId != null) {
			AsyncTask task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					refreshNotificationsCount();
					return null;
				}
			};
			task.execute(null, null, null);
		} else {
			registerInBackground();
		}
	}

	private void registrationFailed() {
		startPolling();
	}

	private void registerInBackground() {
	}

	/**
	 * Removes the notification shown by this app from the system tray.
	 */
	public void clearAndroidNotifications() {

		android.app.NotificationManager nMgr = (android.app.NotificationManager)
				MainActivity.getInstance().
				                                                         getSystemService(
						                                                         Context
								                                                         .NOTIFICATION_SERVICE);
		// Cancels the single id the messaging service uses, which always holds the latest
		// notification.
		nMgr.cancel(FCFirebaseMessagingService.NOTIFICATION_ID);
	}

	private void sendTestNotification() {
		WebService.testNotification(new FCJsonResponseHandler() {});
	}
}
