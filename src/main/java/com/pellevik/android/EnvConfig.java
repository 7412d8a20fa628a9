package com.pellevik.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The base URLs of the backend. WebService joins each with a path that starts with "/", so none
 * ends with a slash. Until a login payload names others, every URL is the backend host
 * {@link #DEFAULT_URL}. The login payload carries the client API, feed read and feed write URLs
 * (keys {@link #KEY_CLIENT_API_URL}, {@link #KEY_FEED_READ_URL}, {@link #KEY_FEED_WRITE_URL});
 * accepted URLs are kept in SharedPreferences under SETTINGS_PATH, so they survive a restart.
 */
public class EnvConfig {

    public static final String DEFAULT_URL = "https://api.example";

    public static final String KEY_CLIENT_API_URL = "client_api_url";
    public static final String KEY_FEED_READ_URL = "feed_read_url";
    public static final String KEY_FEED_WRITE_URL = "feed_write_url";

    private static final String SETTINGS_PATH = EnvConfig.class.getName() + ".settings";

    private static EnvConfig instance;

    public String loginURL = DEFAULT_URL;
    public String clientAPIURL = DEFAULT_URL;
    public String feedReadURL = DEFAULT_URL;
    public String feedWriteURL = DEFAULT_URL;

    /**
     * Null until a context is known; without it nothing is read or stored.
     */
    private SharedPreferences preferences;

    private EnvConfig() {
    }

    /**
     * Takes its context from MainActivity.getContext(); while that is null the defaults (or the
     * URLs already set) are used and nothing is read from storage yet.
     */
    public static synchronized EnvConfig getInstance() {
        return getInstance(MainActivity.getContext());
    }

    /**
     * The first call with a context restores the stored URLs.
     */
    public static synchronized EnvConfig getInstance(Context context) {
        if (instance == null) {
            instance = new EnvConfig();
        }
        if (instance.preferences == null && context != null) {
            instance.restore(context.getApplicationContext().getSharedPreferences(SETTINGS_PATH, Context.MODE_PRIVATE));
        }
        return instance;
    }

    private void restore(SharedPreferences sp) {
        preferences = sp;
        clientAPIURL = sp.getString(KEY_CLIENT_API_URL, clientAPIURL);
        feedReadURL = sp.getString(KEY_FEED_READ_URL, feedReadURL);
        feedWriteURL = sp.getString(KEY_FEED_WRITE_URL, feedWriteURL);
    }

    /**
     * Takes the three URLs from a login payload and stores them. Returns false, changing nothing,
     * when the payload is null or any of the three keys is absent, null or empty.
     */
    public synchronized boolean setEndpointsForPayload(JSONObject payload) {
        if (payload == null) {
            return false;
        }
        String clientApi = urlFor(payload, KEY_CLIENT_API_URL);
        String feedRead = urlFor(payload, KEY_FEED_READ_URL);
        String feedWrite = urlFor(payload, KEY_FEED_WRITE_URL);
        if (clientApi == null || feedRead == null || feedWrite == null) {
            return false;
        }
        clientAPIURL = clientApi;
        feedReadURL = feedRead;
        feedWriteURL = feedWrite;
        if (preferences != null) {
            preferences.edit()
                    .putString(KEY_CLIENT_API_URL, clientApi)
                    .putString(KEY_FEED_READ_URL, feedRead)
                    .putString(KEY_FEED_WRITE_URL, feedWrite)
                    .apply();
        }
        return true;
    }

    private static String urlFor(JSONObject payload, String key) {
        String url = payload.isNull(key) ? null : payload.optString(key);
        return url == null || url.isEmpty() ? null : url;
    }
}
