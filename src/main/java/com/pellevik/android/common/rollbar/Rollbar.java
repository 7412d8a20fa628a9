package com.pellevik.android.common.rollbar;

import android.util.Log;

import com.pellevik.android.MainApplication;

import java.util.Map;

/**
 * Error and event reporting. No reporting service is reached: each report is written to the log
 * (tag "Rollbar") with its level, message, data and the person set for the signed-in user.
 */
public class Rollbar {

    private static final String TAG = "Rollbar";

    private static Rollbar instance;

    private String personId;
    private String personName;
    private String personEmail;

    private Rollbar() {
    }

    /**
     * Called once from MainApplication.onCreate.
     */
    public static synchronized void init(MainApplication application) {
        instance();
        Log.i(TAG, "init " + application.getPackageName());
    }

    public static synchronized Rollbar instance() {
        if (instance == null) {
            instance = new Rollbar();
        }
        return instance;
    }

    /**
     * Names the signed-in user in every later report.
     */
    public synchronized void setPersonData(String id, String username, String email) {
        personId = id;
        personName = username;
        personEmail = email;
    }

    public synchronized void clearPersonData() {
        personId = null;
        personName = null;
        personEmail = null;
    }

    public void info(String message, Map<String, Object> data) {
        report(Log.INFO, "info", message, data);
    }

    public void warning(String message, Map<String, Object> data) {
        report(Log.WARN, "warning", message, data);
    }

    public void error(String message, Map<String, Object> data) {
        report(Log.ERROR, "error", message, data);
    }

    private synchronized void report(int priority, String level, String message, Map<String, Object> data) {
        Log.println(priority, TAG, level + ": " + message + " data=" + data
                + " person=" + personId + "/" + personName + "/" + personEmail);
    }
}
