package com.pellevik.android.notifications;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.notifications.module.ExtraChatData;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.WebService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Handles incoming FCM messages by fetching the latest notification from the server, not by
 * showing the pushed payload.
 */
public class FCFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAg = "FCMessagingService";
	public static final int NOTIFICATION_ID = 1;

	String NOTIFICATION_CHANNEL_ID = "default";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		// The service can run before any activity has set the shared context.
		if (MainActivity.getContext() == null) {
			MainActivity.setContext(getApplicationContext());
		}

		Map<String, String> data = remoteMessage.getData();
		// get extra_data for incoming msg
		String jsonExtraData = data.get("extra_data");
		// check if private chat
		boolean isNewPrivateChatInCy = false;
		// extra data on new chat in cy
		ExtraChatData extraChatData = null;

		// new private chat can be incoming on Firebase
		if (jsonExtraData != null) {
			// Malformed extra_data, or extra_data without a type, is swallowed. The message is
			// then treated as a plain notification.
			try {
				extraChatData = new Gson().fromJson(jsonExtraData, ExtraChatData.class);
				isNewPrivateChatInCy = extraChatData.getType().equals("new_private_chat");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only a new private chat passes its chat data on. All other types drop it.
		if (isNewPrivateChatInCy) {
			refreshNotifications(extraChatData);
		} else {
			refreshNotifications(null);
		}
	}

	/**
	 * Does nothing unless logged in. With chat data, the badge count is left alone and the title
	 * counts only 1.
	 */
	public void refreshNotifications(final ExtraChatData extraChatData) {

		if (AppSettings.getInstance().loginState
				== AppSettings.LoginState.LOGGED_IN) {
			WebService.requestNotificationIndicator(
					MainApplication.getAppComponent().context())
					.doOnNext(new Action1<NotificationIndicator>() {
						@Override
						public void call(NotificationIndicator n) {
							// The badge updates only while MainActivity is alive and only for
							// non-chat pushes.
							if (MainActivity.isAlive() && extraChatData == null) {
								NotificationManager.getInstance()
										.updateCount(n.count);
							}
						}
					})
					.filter(new Func1<NotificationIndicator, Boolean>() {
						// Entries with a zero count or a zero id are dropped, so no notification
						// is shown for them.
						public Boolean call(NotificationIndicator n) {
							return n.count > 0 &&
									n.id != 0;
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<NotificationIndicator>() {

						@Override
						public void onCompleted() {

						}

						@Override
						public void onError(Throwable e) {
							DebugUtil.logError(e);
						}

						@Override
						public void onNext(NotificationIndicator n) {

							int newCount = n.count;

							String title;
							String link;
							// A count of 1 deep-links to a post or a user by p1. A count of 3
							// gives "3 New Notifications" linking to the list, or "1 New
							// Notifications" for a chat.
							if (newCount == 1) {
								title = "1 New Notification";
								if (n.type.action == NotificationActions.POST) {
									link = "pellevik://post/" + n.p1;
								} else {
									link = "pellevik://user/" + n.p1;
								}
							} else {
								title = (extraChatData != null ? 1 : newCount) + " New Notifications";
								link = "pellevik://notifications";
							}

							String decod = n.message;
							// Only these two types record analytics. Other types send no event.
							switch (n.type) {
								case SCORE_INCREASE:
									Analytics.credScoreEarned();
									break;
								case NEW_FOLLOWER:
									Analytics.addedToOthersCrew();
									break;
							}

							showNotification(title, decod, link, extraChatData);
						}
					});
		}
	}

	private void showNotification(String title, String body, String link,
	                              ExtraChatData extraChatData) {
		try {
			android.app.NotificationManager mNotificationManager =
					(android.app.NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
			Intent resultIntent = new Intent(Intent.ACTION_VIEW);
			resultIntent.setData(Uri.parse(link));

			if (extraChatData != null) {
				// pass the chat peer to the opened screen
				resultIntent.putExtra("chatUserName",
				                      extraChatData.getUsername());
				resultIntent.putExtra("chatUserId", extraChatData.getPeer_user_id());
			}

			// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
			// PendingIntent. The latest link and extras replace earlier ones.
			PendingIntent pResultIntent = PendingIntent.getActivity(this, 0,
			                                                        resultIntent,
			                                                        PendingIntent.FLAG_UPDATE_CURRENT);
			// Waits 500 ms, then vibrates for 500 ms.
			long[] pattern = {500, 500};

			// The channel must exist before posting on API 26+. Creating it again with the same id
			// does not change its importance.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel(mNotificationManager);
			}

			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(R.drawable.notification_icon)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setVibrate(pattern)
							.setLights(getResources().getColor(R.color.pink), 500, 500)
							.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							                                           R.drawable
									                                           .ic_launcher))
							.setTicker(body)
							.setContentTitle(title)
							.setAutoCancel(true)
							.setStyle(new NotificationCompat.BigTextStyle()
									          .bigText(body))
							.setWhen(System.currentTimeMillis())
							.setContentText(body);
			// Sound is on unless notify_sound_effect is explicitly false. Missing settings count
			// as on.
			if (AppSettings.getInstance().notifications == null
					|| AppSettings.getInstance().notifications.optBoolean("notify_sound_effect",
					                                                      true)) {
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager
						                                               .TYPE_NOTIFICATION));
			}
			builder.setContentIntent(pResultIntent);
			// The fixed id makes each new notification replace the previous one instead of
			// stacking.
			mNotificationManager.notify(NOTIFICATION_ID, builder.build());
		} catch (Exception e) {
			DebugUtil.logError(e);
		}
	}

	@TargetApi(26)
	private void createNotificationChannel(android.app.NotificationManager mNotificationManager) {
		// Create the NotificationChannel, only needed on API 26+
		NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Pellevik",
		                                                       android.app.NotificationManager
				                                                       .IMPORTANCE_HIGH);

		if (mNotificationManager != null) {
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}
}
