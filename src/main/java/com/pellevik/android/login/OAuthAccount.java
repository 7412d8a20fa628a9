/*
 * Holds an OAuth token and its secret with the account's username. The profile image URL and
 * expiration date are set directly on the public fields after construction.
 */
package com.pellevik.android.login;

import java.net.URL;
import java.util.Date;

public class OAuthAccount {
    public String username;
    public URL profileImageURL;

    public String oauthToken;
    public String oauthTokenSecret;
    public Date expirationDate;

    public OAuthAccount(String oauthToken, String oauthTokenSecret, String username) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
        this.username = username;
    }

    @Override
    public String toString() { return "username = " + username + ", token = " + oauthToken + ", secret = " + oauthTokenSecret; }
}
