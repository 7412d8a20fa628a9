package com.pellevik.android.notifications;

/**
 * Decides what a notification opens. NotificationManager.open handles POST and SCORE and sends the
 * rest to a profile.
 */
public enum NotificationActions {

	PROFILE,
	SCORE,
	POST;

	private NotificationActions() {
	}
}
