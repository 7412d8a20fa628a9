/*
 * Turns an incoming intent URI into app navigation. checkForDeepLink filters on the scheme, then
 * either navigates at once or parks the URI on the AppSettings singleton while the user is not
 * logged in. handleDeepLink reads the host to pick a screen and takes the first path segment as
 * the id.
 */
package com.pellevik.android.common;

import android.content.Intent;
import android.net.Uri;

import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.notifications.NotificationsFragment;
import com.pellevik.android.profile.ProfileFragment;

import java.util.List;

public class DeepLink
{
    /**
     * Only the "pellevik" and "fancreddev" schemes are handled. When not logged in, the link is
     * parked on AppSettings to be handled after login.
     */
    public static void checkForDeepLink(Intent intent)
    {

        Uri deepLink = intent.getData();

        if (deepLink == null
                || deepLink.getScheme() == null
                || !(deepLink.getScheme().equals("pellevik") || deepLink.getScheme().equals("fancreddev")))
        {
            return;
        }

        if (AppSettings.getInstance().loginState == AppSettings.LoginState.LOGGED_IN)
        {
            handleDeepLink(deepLink);
        }
        else
        {
            AppSettings.getInstance().deepLink = deepLink;
        }
    }

    public static void handleDeepLink(Uri deepLink)
    {
        // Cleared first so a parked link is consumed once and not handled again later.
        AppSettings.getInstance().deepLink = null;

        String host = deepLink.getHost();

        if ("notifications".equals(host))
        {
            MainActivity.getInstance().popAll();
            NotificationsFragment.show();
        }
        else{
            List<String> segments = deepLink.getPathSegments();

            if (segments != null && host != null && segments.size() > 0){
                String id = segments.get(0);
                if ("user".equals(host)){
                    ProfileFragment.show(id);
                }
                else if ("post".equals(host)){
                    NewsFeedDetailFragment.show(id);
                }
            }
        }
    }
}
