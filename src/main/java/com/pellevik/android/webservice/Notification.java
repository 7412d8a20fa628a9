/*
 * Holds one notification's display data as public fields, with no parsing of its own; it keeps
 * both the raw type string and the NotificationType.
 */
package com.pellevik.android.webservice;

import com.pellevik.android.webservice.model.NotificationType;

import java.util.Date;

public class Notification {
    public int id;
    public String imageUrl;
    public int score;
    public NotificationType type;
    public String typeString;
    public boolean viewed;
    public Date date;
    public String message;
    public String p1;
}
