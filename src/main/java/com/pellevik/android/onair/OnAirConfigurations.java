/*
 * Constants for the on-air feature: the backend base URL, the string names of broadcast signal
 * types, and an admin identifier.
 */
package com.pellevik.android.onair;

public interface OnAirConfigurations {

	String BACKEND_BASE_URL = "https://opentokapi-prod.example";

	String SIGNAL_TYPE_GO_LIVE = "goLive";

	String SIGNAL_TYPE_MUTE_AUDIO = "muteAudio";

	String SIGNAL_TYPE_VIDEO_ON_OFF = "videoOnOff";

	String SIGNAL_TYPE_JOIN_BACKSTAGE = "joinBackstage";

	String SIGNAL_TYPE_JOIN_HOST = "joinHost";

	String SIGNAL_TYPE_JOIN_HOST_NOW = "joinHostNow";

	String SIGNAL_TYPE_FINISH_EVENT = "finishEvent";

	String SIGNAL_TYPE_DISCONNECT_BACKSTAGE = "disconnectBackstage";

	String SIGNAL_TYPE_DISCONNECT = "disconnect";

	String ADMIN_ID = "Q8mKURa67OenItalVAwMQYKLpc62";

}
