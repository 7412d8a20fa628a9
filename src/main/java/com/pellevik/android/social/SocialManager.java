/*
 * Connects the user to Facebook through the Facebook login SDK, links the resulting token with the
 * app's web service, and opens Facebook share dialogs and the Twitter tweet composer. One lazily
 * created instance owns a CallbackManager that the constructor registers with LoginManager. The
 * host must forward activity results to onActivityResult so that login and share results reach
 * these callbacks. A flow begins in connectToFacebook or connectToFacebookWithPublishPermission,
 * which store a listener that the SDK callback, facebookLoginComplete or the service link result
 * later tell of success or failure. Cross-post errors remove the Twitter flag or log out of
 * Facebook.
 */
package com.pellevik.android.social;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.NewsFeedPost;
import com.pellevik.android.webservice.WebService;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SocialManager {

    /**
     * Names the network when an account is linked with the web service; this class passes only
     * FACEBOOK.
     */
    public enum SocialAuthType {
        FACEBOOK, TWITTER
    }

    private static SocialManager instance;

    /**
     * The second null check inside the lock stops a thread that waited for the lock from creating
     * another instance, so restore runs with the first instance only.
     */
    public static SocialManager getInstance() {

        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new SocialManager();
                    instance.restore();
                }
            }
        }
        return instance;
    }

    /**
     * callbackManager is already set here even though its field is declared further down, because
     * field initializers run before the constructor body.
     */
    private SocialManager() {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AppSettings appSettings = AppSettings.getInstance();

                        // When the app is not logged in, the listeners hear of success and the app
                        // carries on the sign-in. A user already logged in gets the token linked
                        // with the service, and the listeners hear the link result instead.
                        // Neither path clears the listeners here.
                        if (appSettings.loginState != AppSettings.LoginState.LOGGED_IN){
                            if (facebookLoginListener != null)
                                facebookLoginListener.onFacebookLogin(true);
                            if(facebookLinkedListener !=null)
                                facebookLinkedListener.onFacebookLogin(true);
                        }
                        else
                            // already logged in: link the Facebook account with the service
                            pushFacebookTokenToService();
                    }
                    @Override
                    public void onCancel() {
                        // Cancel and error both report false to each set listener but leave them
                        // stored; the next connect call replaces them.
                        if (facebookLoginListener != null)
                            facebookLoginListener.onFacebookLogin(false);
                        if (facebookLinkedListener != null)
                            facebookLinkedListener.onFacebookLogin(false);
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        if (facebookLoginListener != null)
                            facebookLoginListener.onFacebookLogin(false);
                        if (facebookLinkedListener != null)
                            facebookLinkedListener.onFacebookLogin(false);
                    }
                });
    }

    private void restore() {
    }

    /**
     * Opens the named preferences file in private mode through the main activity, so
     * MainActivity.getInstance must return an activity when this runs.
     */
    private SharedPreferences.Editor getEditor(String path) {

        SharedPreferences sharedPrefs = MainActivity.getInstance().getSharedPreferences(path, Context.MODE_PRIVATE);
        return sharedPrefs.edit();
    }

    public void saveSettings() {

        SharedPreferences.Editor editor = getEditor(SAVE_PATH);
        // Only the save version is written, under "v"; commit writes synchronously and its boolean
        // result is ignored.
        editor.putInt("v", saveVersion);
        editor.commit();
    }

    /**
     * Judged only by whether the SDK holds a current access token, not by whether the account is
     * linked with the service.
     */
    public boolean connectedToFacebook() { return AccessToken.getCurrentAccessToken() != null; }



    public void deleteTwitterAccount() {

        AppSettings appSettings = AppSettings.getInstance();
        // Only clears the local flag on the current user, which must not be null; nothing is saved
        // or sent to the service here.
        appSettings.currentUser.hasTwitterAuth = false;
    }

    /**
     * One manager serves the login callback, shareLinkOnFacebook and sharePhotoOnFacebook, so
     * onActivityResult routes the results of all of them.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * These go through logInWithReadPermissions, while publish_actions goes through
     * logInWithPublishPermissions in the publish flow.
     */
    private static final List<String> FACEBOOK_READ_PERMISSIONS =
            Arrays.asList("public_profile", "email");

    private static final List<String> FACEBOOK_PUBLISH_PERMISSIONS =
            Collections.singletonList("publish_actions");

    private String fbAccessToken;

    /**
     * Must be called from the host activity's onActivityResult, or login and share dialogs deliver
     * no result to the registered callbacks.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnFacebookLoginListener {
        void onFacebookLogin(boolean success);
    }

    /**
     * Default listener: on success it marks the app as logging in and hands the current token to
     * AppSettings; on failure or cancel it shows the home screen.
     */
    public void connectToFacebook(Activity activity) {

        connectToFacebook(activity, new OnFacebookLoginListener() {
            @Override
            public void onFacebookLogin(boolean success) {

                AppSettings appSettings = AppSettings.getInstance();
                if (success) {
                    appSettings.loginState = AppSettings.LoginState.LOGGING_IN;
                    appSettings.onFacebookLogin(getFacebookToken());
                }
                else
                    MainActivity.getInstance().showHome();
            }
        });
    }

    /**
     * Same default listener as the Activity overload, with the login dialog started from a
     * fragment.
     */
    public void connectToFacebook(Fragment fragment) {
        connectToFacebook(fragment, new OnFacebookLoginListener() {
            @Override
            public void onFacebookLogin(boolean success) {

                AppSettings appSettings = AppSettings.getInstance();
                if (success) {
                    appSettings.loginState = AppSettings.LoginState.LOGGING_IN;
                    appSettings.onFacebookLogin(getFacebookToken());
                }
                else
                    MainActivity.getInstance().showHome();
            }
        });
    }

    /**
     * The token is read again from the current access token whenever one exists. The first call
     * requires a current access token.
     */
    public String getFacebookToken() {

        if (fbAccessToken == null || AccessToken.getCurrentAccessToken() != null)
            fbAccessToken = AccessToken.getCurrentAccessToken().getToken();

        return fbAccessToken;
    }

    /**
     * Storing the listener replaces any pending one. With a current token no dialog opens and
     * facebookLoginComplete reports at once; otherwise the result arrives through the
     * constructor's callback.
     */
    public void connectToFacebook(Activity activity, final OnFacebookLoginListener facebookLoginListener) {

        DebugUtil.log("loginWithFacebook");

        this.facebookLoginListener = facebookLoginListener;
        if (connectedToFacebook()) {
            facebookLoginComplete();
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(activity, FACEBOOK_READ_PERMISSIONS);
        }
    }

    public void connectToFacebook(Fragment fragment, final OnFacebookLoginListener facebookLoginListener){
        DebugUtil.log("loginWithFacebook");

        this.facebookLoginListener = facebookLoginListener;
        if (connectedToFacebook()) {
            facebookLoginComplete();
        }
        else {
            LoginManager.getInstance().logInWithReadPermissions(fragment, FACEBOOK_READ_PERMISSIONS);
        }
    }

    /**
     * Reports through facebookLinkedListener. A current token holding publish_actions completes at
     * once, while any other token is logged out first so the new login asks for publish_actions.
     * For example, a token with only public_profile and email causes a logout and a fresh publish
     * login.
     */
    public void connectToFacebookWithPublishPermission(Fragment fragment, final OnFacebookLoginListener facebookLinkedListener) {

        this.facebookLinkedListener = facebookLinkedListener;
        if (connectedToFacebook()) {

            // use the already signed in account if it has the post permission, otherwise
            // log out and log back in to get correct permissions.
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            if (permissions != null && permissions.contains("publish_actions")) {
                facebookLoginComplete();
                return;
            }

            logoutOfFacebook();
        }

        LoginManager.getInstance().logInWithPublishPermissions(fragment, FACEBOOK_PUBLISH_PERMISSIONS);
    }

    /**
     * Same flow as the Fragment overload, with the login dialog started from an activity.
     */
    public void connectToFacebookWithPublishPermission(Activity activity, final OnFacebookLoginListener facebookLinkedListener) {

        this.facebookLinkedListener = facebookLinkedListener;
        if (connectedToFacebook()) {

            // use the already signed in account if it has the post permission, otherwise
            // log out and log back in to get correct permissions.
            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
            if (permissions != null && permissions.contains("publish_actions")) {
                facebookLoginComplete();
                return;
            }

            logoutOfFacebook();
        }

        LoginManager.getInstance().logInWithPublishPermissions(activity, FACEBOOK_PUBLISH_PERMISSIONS);
    }


    // detachFacebookCallback()
    //
    // Drops the pending login listeners so that no later Facebook callback reaches them.

    public void detachFacebookCallback() {

        facebookLinkedListener = null;
        facebookLoginListener = null;
    }

    public void logoutOfFacebook() {

        // Clears the SDK's current access token, so connectedToFacebook returns false afterwards.
        LoginManager.getInstance().logOut();
    }

    private void facebookLoginComplete() {

        AppSettings appSettings = AppSettings.getInstance();
        boolean hasFacebookAuth = appSettings.currentUser.hasFacebookAuth;

        // a logged-in user whose Facebook account isn't linked yet gets it linked with the service first
        if (appSettings.loginState == AppSettings.LoginState.LOGGED_IN && !hasFacebookAuth) {

            pushFacebookTokenToService();
        }
        else {

            // Only one listener is told here: the login listener wins when both are set, and only
            // the one notified is cleared, so a pending linked listener stays stored.
            if (facebookLoginListener != null) {
                facebookLoginListener.onFacebookLogin(true);
                facebookLoginListener = null;
            }
            else if (facebookLinkedListener != null) {
                facebookLinkedListener.onFacebookLogin(true);
                facebookLinkedListener = null;
            }
        }
    }

    private void pushFacebookTokenToService() {

        // The third argument is null for Facebook; getFacebookToken needs a current access token
        // at this point.
        WebService.linkSocialMediaAccount(SocialAuthType.FACEBOOK, getFacebookToken(), null,

                new FCJsonResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject serviceResponse) {

                        AppSettings appSettings = AppSettings.getInstance();
                        // The flag is saved with the user before any listener runs, so listeners
                        // already see the account as linked.
                        appSettings.currentUser.hasFacebookAuth = true;
                        appSettings.saveCurrentUser();

                        boolean loginSuccess = true;
                        facebookLinkComplete(loginSuccess);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {

                        // The "status" object of the error body, or null when no body came back,
                        // selects the failure message shown.
                        JSONObject serviceStatus = (errorResponse != null ? errorResponse.optJSONObject("status") : null);

                        WebService.showLinkFacebookFailure(serviceStatus);

                        boolean loginSuccess = false;
                        facebookLinkComplete(loginSuccess);
                    }
                });
    }

    private void facebookLinkComplete(boolean success) {

        // Unlike facebookLoginComplete, this tells every set listener and then clears both.
        if (facebookLoginListener != null) {
            facebookLoginListener.onFacebookLogin(success);
        }
        if (facebookLinkedListener != null) {
            facebookLinkedListener.onFacebookLogin(success);
        }

        facebookLoginListener = null;
        facebookLinkedListener = null;
    }

    private static final String SAVE_PATH = "com.pellevik.android.social.SocialManager.state";
    public static final int TWITTER_REQUEST_CODE = 2006;

    private static int saveVersion;

    private OnFacebookLoginListener facebookLoginListener;
    private OnFacebookLoginListener facebookLinkedListener;

    // handleCrossPostError()
    //
    // Handles the errors of a failed cross-post:
    //   1. a Twitter auth failure removes the Twitter account,
    //   2. a Facebook auth or permission failure logs out of Facebook,
    //   3. otherwise a partial post error is shown to the user.

    public void handleCrossPostError(NewsFeedPost newsFeedPost) {

        // Only the first matching case runs, so a Twitter auth failure skips the Facebook and
        // partial-error checks even when those fields are set.
        if ("TWITTER_AUTH_FAILURE".equals(newsFeedPost.twitterError)) {
            deleteTwitterAccount();
        }

        else if ("FACEBOOK_AUTH_FAILURE".equals(newsFeedPost.facebookError) || "FACEBOOK_PERMISSION_FAILURE".equals(newsFeedPost.facebookError)) {

            logoutOfFacebook();
        }

        else if (newsFeedPost.partialPostError != null)
            AlertUtil.show(newsFeedPost.partialPostError, null);
    }

    public static void shareOnFacebook(String URL) {

        CallbackManager callbackManager = CallbackManager.Factory.create();
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(URL))
                .build();

        // When the device cannot show a link dialog, nothing is shown and no analytics event is
        // recorded.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(MainActivity.getInstance());

            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    DebugUtil.log("share success: " + result.getPostId());
                }

                @Override
                public void onCancel() {
                    DebugUtil.log("share cancel");
                }

                @Override
                public void onError(FacebookException e) {
                    DebugUtil.log("share error: " + e.toString());
                }
            });

            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
            Analytics.sharePostFacebook();
        }
    }

    public static void shareLinkOnFacebook(String message, String url, FacebookCallback callback) {
        DebugUtil.log("message: "+ message );
        DebugUtil.log("url: " + url);
        // Uses the shared manager, so the caller's callback gets its result through
        // onActivityResult; the message is attached to the link as a quote.
        CallbackManager callbackManager = getInstance().callbackManager;
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setQuote(message)
                .build();

        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(MainActivity.getInstance());
            shareDialog.registerCallback(callbackManager, callback);

            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

        }
    }

    public static void shareMediaPhotoOnFacebook(String message, Bitmap photo, String URL, FacebookCallback callback) {

        // A URL wins over the photo; with neither, the fixed home link is shared. For example,
        // message "Go team" with a photo and a null URL shares the photo with "Go team" as its
        // hashtag. The analytics event is recorded on every call, even when no dialog can show.
        if (URL != null) {
            shareLinkOnFacebook(message, URL, callback);
        }
        else {
            if(photo != null) {
                sharePhotoOnFacebook(message, photo, callback);
            }
            else {
                shareLinkOnFacebook(message, "https://sportsclub.example/", callback);
            }
        }
        Analytics.sharePostFacebook();
    }

    public static void sharePhotoOnFacebook(String hashtag, Bitmap url, FacebookCallback callback) {

        CallbackManager callbackManager = getInstance().callbackManager;
        SharePhotoContent.Builder photoContent = new SharePhotoContent.Builder();

        // The hashtag text becomes the share hashtag and the bitmap parameter becomes the photo;
        // the first build() result is discarded, and the builder is built again when the dialog is
        // shown.
        photoContent.addPhoto(new SharePhoto.Builder()
                .setBitmap(url)
                .build())
                .setShareHashtag(new ShareHashtag.Builder()
                .setHashtag(hashtag)
                .build())
                .build();

        if (ShareDialog.canShow(SharePhotoContent.class)) {
            ShareDialog shareDialog = new ShareDialog(MainActivity.getInstance());

            shareDialog.registerCallback(callbackManager, callback);
            shareDialog.show(photoContent.build(), ShareDialog.Mode.AUTOMATIC);
        }
    }

    public static void shareOnTwitter(Context context, String text) {
        // The analytics event is recorded before the composer opens, whether or not the tweet is
        // sent.
        Analytics.sharePostTwitter();
        TweetComposer.Builder builder = new TweetComposer.Builder(context)
                .text(text);
        builder.show();
    }

}
