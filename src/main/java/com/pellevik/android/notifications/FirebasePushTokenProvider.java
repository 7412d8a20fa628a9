package com.pellevik.android.notifications;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * Supplies the push token as a stream of values.
 */
public class FirebasePushTokenProvider extends FirebaseInstanceIdService {

	/**
	 * Seeded with the current token, which may be null before FCM has issued one. One for the
	 * process, so that the service's refresh reaches the stream NotificationManager subscribed to.
	 */
	private static BehaviorSubject<String> tokenSubject = BehaviorSubject.create(
			FirebaseInstanceId.getInstance().getToken()
	);

	public Observable<String> getTokenObservable() {
		// Nulls are filtered out. New subscribers get the latest issued token replayed.
		return tokenSubject.asObservable().filter(
			new Func1<String, Boolean>() {
				@Override
				public Boolean call(String token) {
					return token != null;
				}
			}
		);
	}

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		tokenSubject.onNext(refreshedToken);
	}
}
