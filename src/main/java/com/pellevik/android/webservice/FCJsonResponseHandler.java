/*
 * Sends loopj's plain-string failure callback to the JSONObject failure overload with a null
 * object, so subclasses handle failures in one place.
 */
package com.pellevik.android.webservice;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FCJsonResponseHandler extends JsonHttpResponseHandler {
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        this.onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
