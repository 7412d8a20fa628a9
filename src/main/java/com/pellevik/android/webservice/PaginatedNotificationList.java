package com.pellevik.android.webservice;

/**
 * Fixes the list's element type to Notification and adds no behavior.
 */
public class PaginatedNotificationList extends PaginatedList<com.pellevik.android.webservice.Notification> {

}
