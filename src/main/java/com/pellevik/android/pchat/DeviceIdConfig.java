/*
 * Provides one process-wide device identifier: a random UUID made on first use, saved in shared
 * preferences under a fixed key, and read back on later runs so the value stays the same across
 * restarts.
 */
package com.pellevik.android.pchat;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pellevik.android.MainApplication;

import java.util.UUID;

public class DeviceIdConfig {
    private static DeviceIdConfig instance;
    public String deviceId;
    private final static String DEVICE_ID = "device_id_uuid";

    private DeviceIdConfig() {
        init();
    }

    public static DeviceIdConfig getInstance() {
        if (instance == null) {
            instance = new DeviceIdConfig();
        }
        return instance;
    }

    private void init() {
        SharedPreferences pref = MainApplication.getAppComponent().context().getSharedPreferences(getClass().getName(),
                0);
        deviceId = pref.getString(DEVICE_ID, "");
        // A missing key and a stored empty string both lead to a new UUID being made and saved.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(DEVICE_ID, deviceId);
            editor.apply();
        }
    }
}
