/*
 * Lists the three ways a user can sign in to the web service.
 */
package com.pellevik.android.webservice;

public enum WebserviceLoginType {
    FACEBOOK, TWITTER, EMAIL
}
