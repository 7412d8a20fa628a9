package com.pellevik.android.notifications;

import com.pellevik.android.webservice.model.NotificationType;

/**
 * Summary of the latest notification. A count or id of 0 means there is nothing to show.
 */
public class NotificationIndicator {

	public int count;
	public String imageUrl;
	public String message;
	public String date;
	public int id;
	public String lastModified;
	public NotificationType type;
	public String p1;
}
