package com.pellevik.android.badge.model;

/**
 * The comments service's push setting (GET /api/v1/settings, POST /api/v1/settings/update):
 * {"enable_push": true|false}, whether chat pushes are on.
 */
public class PushSettingInfo {
    private boolean enable_push;

    public boolean isEnable_push() {
        return enable_push;
    }
}
