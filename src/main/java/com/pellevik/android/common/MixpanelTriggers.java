/*
 * A set of analytics event names as constant strings, one per user action such as sharing, liking,
 * going live or onboarding. Being interface fields they are implicitly public static final and can
 * be referenced as MixpanelTriggers.NAME.
 */
package com.pellevik.android.common;

public interface MixpanelTriggers {

    /**
     * Each value is a readable phrase distinct from its constant name; callers use the constant,
     * so editing the text changes the event name without touching callers.
     */
    String ADDS_GIF = "Adds GIF";
    String ADDS_PHOTO = "Adds photo";
    String ADDS_VIDEO = "Adds video";
    String ADDS_TO_CREW = "Adds to Crew";
    String ADDS_TEAMS = "Adds Teams";
    String PRESSES_FIREBALL = "Fireball Pressed";
    String PRESSES_YAWN = "Yawn Pressed";
    String PRESSES_FAN_LINE = "Presses Fan Line";
    String PRESSES_LEAVE_FAN_LINE = "Leaves Fan Line";
    String CLAIMS_CUSTOM_URL = "Claims Custom URL";
    String NOTIFICATION_CLEARED = "Notifcations cleared";
    String PRESSES_CHECK_IN = "Presses Check In";
    String ADDED_TO_OTHERS_CREW = "Added to Others Crew";
    String REMOVED_FROM_FAN_LINE = "Removed from Fan Line";
    String ENTER_LIVE_STREAM = "Enter Live Stream";
    String LEAVE_LIVE_STREAM = "Leave Live Stream";
    String COMMENTS_LIVE_BROADCAST = "Comments Live Broadcast";
    String LIVE_STREAMS = "Live Streams";
    String COMMENTS_ON_POST = "Comments on Post";
    String DISLIKES_POST = "Dislikes Post";
    String LIKES_POST = "Likes Post";
    String SELECTS_LIVE_BROADCAST = "Selects Live Broadcast";
    String PRESSES_NOTIFICATION_BUTTON = "Notification button pressed";
    String PRESSES_HOME_BUTTON = "Home button pressed";
    String PRESSES_ON_AIR = "Presses On Air";
    String PRESSES_MEDIA = "Presses Media";
    String PRESSES_START_FOR_LIVE = "Presses LIVE";
    String PRESSES_GET_STARTED = "Presses Get Started";
    String REGISTERS_WITH_EMAIL = "Registers with Email";
    String REGISTERS_WITH_FACEBOOK = "Registers with Facebook";
    String ONBOARDS_CREWS = "Onboards Crew";
    String ONBOARDS_TEAMS_CATEGORY = "Onboards Teams/Categories";
    String UPLOADS_PROFILE_PIC = "Uploads Profile Pic";
    /**
     * The three share events and the three cred-score share events each cover the same three
     * destinations.
     */
    String SHARES_POST_PELLEVIK = "Shares Post Pellevik";
    String SHARES_POST_FACEBOOK = "Shares Post Facebook";
    String SHARES_POST_TWITTER = "Shares Post Twitter";
    String CRED_SCORE_SHARED_PELLEVIK = "Cred Score shared Pellevik";
    String CRED_SCORE_SHARED_FACEBOOK = "Cred Score shared Facebook";
    String CRED_SCORE_SHARED_TWITTER = "Cred Score shared Twitter";
    String CRED_SCORE_EARNED = "Cred Score earned";
    String PRESSES_ASN_BUTTON = "ASN button pressed";
    String VIEWS_HOME_FEED = "Views Home Feed";
    String ALLOWS_NOTIFICATIONS = "Allows Notifications";
    String ONBOARDING_COMPLETE = "Onboarding Complete";
    String SUBMITS_POST = "Submits Post";
    String SUBSCRIBES_TO_LIVE_BROADCAST = "Subscribes to Live Broadcast";
    String SHARES_CUSTOM_URL = "Shares Custom URL";
    String GOES_LIVE_AS_FAN = "Goes Live as Fan";
    /**
     * Going, leaving and being removed from backstage are separate events, as are entering and
     * leaving a live stream.
     */
    String GOES_BACKSTAGE = "Goes Backstage";
    String REMOVED_FROM_BACKSTAGE = "Removed from Backstage";
    String LEAVES_BACKSTAGE = "Leaves Backstage";
}
