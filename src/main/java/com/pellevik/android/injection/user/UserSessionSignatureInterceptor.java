/*
 * Extends SignatureInterceptor with two extra session headers, an Authorization access token and a
 * fixed COMMENTS_TOKEN value, passed to the base class through additionalHeaders().
 */
package com.pellevik.android.injection.user;

import com.pellevik.android.webservice.core.SignatureInterceptor;

import java.util.LinkedHashMap;

public class UserSessionSignatureInterceptor extends SignatureInterceptor {

    private final LinkedHashMap<String, String> mAdditionalHeaders = new LinkedHashMap<>();

    public UserSessionSignatureInterceptor(String appVersion, String accessToken) {
        super(appVersion);
        // LinkedHashMap keeps insertion order, so Authorization comes before COMMENTS_TOKEN
        // wherever the map is iterated.
        mAdditionalHeaders.put("Authorization", accessToken);
        mAdditionalHeaders.put("COMMENTS_TOKEN", "fccomments");
    }

    @Override
    protected LinkedHashMap<String, String> additionalHeaders() {
        return mAdditionalHeaders;
    }
}
