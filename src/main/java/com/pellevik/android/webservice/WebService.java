/*
 * Wraps the app's REST backend in static calls. Each public method builds a path, joins it to one
 * of four configured base URLs, and passes an optional JSON body and a response handler to the
 * private get, post, put or delete helpers. Those helpers first check connectivity, and when
 * offline they show a throttled alert instead of sending anything. They then take a shared async
 * or sync HTTP client from getClient, which sets the signed-in user's access token as the
 * Authorization header. Handlers that ask for synchronous mode are moved off the main thread onto
 * a small pool. A few methods return RxJava Observables backed by a separate API interface
 * instead, and the show* helpers turn server error codes into alert dialogs.
 */
package com.pellevik.android.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import com.pellevik.android.AppSettings;
import com.pellevik.android.EnvConfig;
import com.pellevik.android.MainActivity;
import com.pellevik.android.MainApplication;
import com.pellevik.android.R;
import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.rollbar.Rollbar;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.notifications.NotificationIndicator;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.webservice.api.PellevikApi;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.model.CloudinarySignatureResponse;
import com.pellevik.android.webservice.model.NotificationIndicatorResponse;
import com.pellevik.android.webservice.model.NotificationListResponse;
import com.pellevik.android.webservice.model.NotificationResponse;
import com.pellevik.android.webservice.teams.Team;
import com.pellevik.android.webservice.upload.CloudinarySignature;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import rx.CompletableSubscriber;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WebService {

    /**
     * Log tag used by the Log.e calls in the JSON-building catch blocks.
     */
    private static final String TAG = WebService.class.getSimpleName();
    /**
     * Minimum gap in milliseconds between two throttled no-network alerts; 30000 ms is 30 seconds.
     */
    private static final long ALERT_INTERVAL = 30000;
    /**
     * Runs synchronous-mode requests that were issued on the main thread. With 3 threads, a fourth
     * such request waits in the executor queue until one of the running requests finishes.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Shared by every request and created lazily in setupClients. Headers added to these instances
     * stay on them for all later requests until getClient changes them again.
     */
    private static AsyncHttpClient cachedAsyncClient;
    private static SyncHttpClient cachedSyncClient;

    /**
     * Epoch milliseconds of the last throttled alert. Starting at 0 means the first offline check
     * always passes the interval test, because the current time is far larger than 30000.
     */
    private static long lastAlert = 0;

    /**
     * Looked up once on the first isNetworkAvailable call and reused after that.
     */
    private static ConnectivityManager connectivity;

    /**
     * GET resolved against the app-wide context. When offline, the request is dropped after the
     * alert and the handler is never called. A synchronous-mode handler blocks the thread that
     * runs the request. Called from the main looper, the request is therefore handed to the pool.
     * From any other thread it runs inline and blocks that thread until the response arrives.
     */
    private static void get(String path, final AsyncHttpResponseHandler responseHandler) {
        if (checkNetworkAndAlertUser()) {
            final AsyncHttpClient client = getClient(responseHandler);
            DebugUtil.log("get: " + path);

            if (responseHandler.getUseSynchronousMode() && Looper.myLooper() == Looper.getMainLooper()) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A pool thread has no caller to report to, so exceptions thrown while
                        // sending are logged here rather than lost.
                        try {
                            client.get(MainApplication.getAppComponent().context(), path, responseHandler);
                        } catch (Exception e) {
                            DebugUtil.logError(e);
                        }
                    }
                });
            } else {
                client.get(MainApplication.getAppComponent().context(), path, responseHandler);
            }
        }
    }

    /**
     * Same dispatch as the other get, but with a caller-supplied context and with no connectivity
     * check. The request is attempted even offline, and the no-network alert is never shown.
     */
    private static void get(final Context context, String path, final AsyncHttpResponseHandler responseHandler) {
        final AsyncHttpClient client = getClient(responseHandler);
        DebugUtil.log("get: " + path);
        if (responseHandler.getUseSynchronousMode() && Looper.myLooper() == Looper.getMainLooper()) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.get(context, path, responseHandler);
                    } catch (Exception e) {
                        DebugUtil.logError(e);
                    }
                }
            });
        } else {
            client.get(context, path, responseHandler);
        }
    }

    /**
     * DELETE counterpart of get. It sends no body and follows the same offline and threading
     * rules.
     */
    private static void delete(final String path, final AsyncHttpResponseHandler responseHandler) {
        if (checkNetworkAndAlertUser()) {
            final AsyncHttpClient client = getClient(responseHandler);
            DebugUtil.log("delete: " + path);
            if (responseHandler.getUseSynchronousMode() && Looper.myLooper() == Looper.getMainLooper()) {
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        client.delete(MainApplication.getAppComponent().context(), path, responseHandler);
                    }
                });
            } else {
                client.delete(MainApplication.getAppComponent().context(), path, responseHandler);
            }
        }
    }

    /**
     * POST with params serialized to a UTF-8 JSON string. When params is null, no entity is sent,
     * though the content type is still passed as application/json.
     */
    private static void post(String path, JSONObject params, final AsyncHttpResponseHandler responseHandler) {
        if (checkNetworkAndAlertUser()) {
            final AsyncHttpClient client = getClient(responseHandler);

            StringEntity body = null;

            if (params != null) {
                body = new StringEntity(params.toString(), "UTF-8");
                DebugUtil.log("post: " + path);
            } else {
                DebugUtil.log("post: " + path);
            }

            if (responseHandler.getUseSynchronousMode() && Looper.myLooper() == Looper.getMainLooper()) {
                // Copied into a final local so the anonymous Runnable can read it; body itself is
                // reassigned above, so it cannot be captured directly.
                final StringEntity b = body;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        client.post(MainApplication.getAppComponent().context(), path, b, "application/json", responseHandler);
                    }
                });
            } else {
                client.post(MainApplication.getAppComponent().context(), path, body, "application/json", responseHandler);
            }
        }
    }

    /**
     * PUT whose params is typed Object because only toString is used. This lets followPeople pass
     * a JSONArray as well as a JSONObject; for example, an array of ids "7" and "9" becomes the
     * body ["7","9"].
     */
    private static void put(String path, Object params, final AsyncHttpResponseHandler responseHandler) {
        if (checkNetworkAndAlertUser()) {
            final AsyncHttpClient client = getClient(responseHandler);
            StringEntity body = null;
            if (params != null) {
                body = new StringEntity(params.toString(), "UTF-8");
                DebugUtil.log("put: " + path);
            } else {
                DebugUtil.log("put: " + path);
            }

            if (responseHandler.getUseSynchronousMode() && Looper.myLooper() == Looper.getMainLooper()) {
                final StringEntity b = body;
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        client.put(MainApplication.getAppComponent().context(), path, b, "application/json", responseHandler);
                    }
                });
            } else {
                client.put(MainApplication.getAppComponent().context(), path, body, "application/json", responseHandler);
            }
        }
    }

    /**
     * Each endpoint builder joins the base URL and path by plain concatenation with no separator,
     * so callers pass paths that begin with "/". This one targets the login base used by sign-up,
     * sign-in and password reset.
     */
    public static String getLoginEndpoint(String path) {
        EnvConfig config = EnvConfig.getInstance();
        return config.loginURL + path;
    }

    /**
     * Base for the general client API used by profile, follow, settings and notification calls.
     */
    public static String getDefaultEndpoint(String path) {
        EnvConfig config = EnvConfig.getInstance();
        return config.clientAPIURL + path;
    }

    /**
     * Looks the configuration up through the context-taking EnvConfig accessor;
     * requestNotificationIndicator builds its URL with this.
     */
    private static String getDefaultEndpoint(Context context, String path) {
        EnvConfig config = EnvConfig.getInstance(context);
        return config.clientAPIURL + path;
    }


    /**
     * Base for reading feed data such as posts, tags on posts and pagination links.
     */
    public static String getFeedReadEndpoint(String path) {
        EnvConfig config = EnvConfig.getInstance();
        return config.feedReadURL + path;
    }

    /**
     * Base for feed writes: likes, comments, uploads and posts.
     */
    public static String getFeedWriteEndpoint(String path) {
        EnvConfig config = EnvConfig.getInstance();
        return config.feedWriteURL + path;
    }

    /**
     * Picks the sync client when the handler asks for synchronous mode, and the async client
     * otherwise, including when the handler is null. The Authorization header is then set or
     * removed on that shared instance. As a result, a request after logout goes out without a
     * token, and a token set here stays on the client for later requests that skip this method.
     */
    private static AsyncHttpClient getClient(AsyncHttpResponseHandler responseHandler) {
        AppSettings s = AppSettings.getInstance();

        // The check is repeated inside the synchronized setupClients, so concurrent first calls
        // still create the clients only once.
        if (cachedAsyncClient == null) {
            setupClients();
        }

        AsyncHttpClient client;
        if (responseHandler != null && responseHandler.getUseSynchronousMode()) {
            client = cachedSyncClient;
        } else {
            client = cachedAsyncClient;
        }

        // With no signed-in user the token stays null, which leads to the header removal below.
        String accessToken = null;
        if (s.currentUser != null) {
            accessToken = s.currentUser.accessToken;
        }

        if (accessToken != null) {
            client.addHeader("Authorization", accessToken);
        } else {
            client.removeHeader("Authorization");
        }

        return client;
    }

    /**
     * Creates both clients in one locked step. Each gets a 30000 ms timeout and an agent header
     * carrying the current app version, which is then sent with every request.
     */
    private static synchronized void setupClients() {
        if (cachedAsyncClient == null) {
            cachedAsyncClient = new AsyncHttpClient();
            cachedSyncClient = new SyncHttpClient();

            cachedAsyncClient.setTimeout(30000);
            cachedSyncClient.setTimeout(30000);

            cachedAsyncClient.addHeader("X-Pellevik-Agent", "Pellevik_Android/" +
                    AppSettings.getInstance().getCurrentAppVersion());

            cachedSyncClient.addHeader("X-Pellevik-Agent", "Pellevik_Android/" +
                    AppSettings.getInstance().getCurrentAppVersion());
        }
    }

    /**
     * Warms up by creating the clients. Passing null selects the async client, so only that client
     * gets the current token header here.
     */
    public static void init() {
        getClient(null);
    }

    /**
     * Email sign-up: POST to the login base at /v2/user with type EMAIL. With literal keys and
     * string values, JSONObject.put does not throw, so the catch only logs. A null argument makes
     * put remove that key, so the field is simply left out of the body.
     */
    public static void registerWithEmail(String email, String firstName, String lastName, String password,
                                         JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("type", "EMAIL");
            p.put("first_name", firstName);
            p.put("last_name", lastName);
            p.put("email", email);
            p.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getLoginEndpoint("/v2/user"), p, responseHandler);
    }

    /**
     * Uses the same /v2/token endpoint as email login; the server tells the two apart only by type
     * VERIFY versus EMAIL.
     */
    public static void verifyEmailWithToken(String token, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("type", "VERIFY");
            p.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getLoginEndpoint("/v2/token"), p, responseHandler);
    }

    /**
     * Resends the verification mail by PUT to /v2/user/verification, identifying the pending
     * registration by its token.
     */
    public static void resendVerificationEmailWithRegistrationToken(String token, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("type", "EMAIL");
            p.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        put(getLoginEndpoint("/v2/user/verification"), p, responseHandler);
    }

    /**
     * Email sign-in posts credentials to /v2/token; the caller's handler receives the server's
     * token response.
     */
    public static void loginWithEmail(String email, String password, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("type", "EMAIL");
            p.put("email", email);
            p.put("password", password);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getLoginEndpoint("/v2/token"), p, responseHandler);
    }

    /**
     * Facebook and Google sign-in post to /v2/user, the same endpoint as email sign-up, with only
     * a provider type and the provider's token.
     */
    public static void loginWithFacebook(String token, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("type", "FACEBOOK");
            p.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getLoginEndpoint("/v2/user"), p, responseHandler);
    }

    public static void loginWithGoogle(String token, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("type", "GOOGLE");
            p.put("token", token);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getLoginEndpoint("/v2/user"), p, responseHandler);
    }

    /**
     * Sends only the email address, by PUT on the login base.
     */
    public static void requestPasswordResetForEmail(String email, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        put(getLoginEndpoint("/v2/password/resetrequest"), p, responseHandler);
    }

    /**
     * current_password is sent only when it is non-null and non-empty. For example, "" yields a
     * body holding new_password alone. This call goes to the default API base, unlike the
     * login-base password reset request.
     */
    public static void updateCurrentPassword(String currentPassword, String newPassword,
                                             JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            if (currentPassword != null && currentPassword.length() > 0) {
                p.put("current_password", currentPassword);
            }
            p.put("new_password", newPassword);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        put(getDefaultEndpoint("/v2/password"), p, responseHandler);
    }

    /**
     * POSTs the new address to the default base; the handler receives the server's raw JSON reply.
     */
    public static void requestEmailUpdate(String email, JsonHttpResponseHandler responseHandler) {
        JSONObject p = new JSONObject();
        try {
            p.put("email", email);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getDefaultEndpoint("/v2/user/email"), p, responseHandler);
    }

    /**
     * Revokes the current token with DELETE on /v1/user/{id}/token, so a signed-in user is
     * required before calling. The handler gets onSuccess(null) only when the body carries
     * status.success true. A 2xx reply without that flag, or an HTTP failure, gives onFail(null,
     * false).
     */
    public static void logout(final CoreObjectHandler handler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        delete(getDefaultEndpoint("/v1/user/" + userId + "/token"), new FCJsonResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                if (checkSuccess(jsonObject)) {
                    handler.onSuccess(null);
                } else {
                    handler.onFail(null, false);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                handler.onFail(null, false);
            }
        });
    }

    /**
     * GETs a feed page from the feed read base; the path is given as-is by the caller.
     */
    public static void requestPaginatedFeed(String path, JsonHttpResponseHandler responseHandler) {
        get(getFeedReadEndpoint(path), responseHandler);
    }

    /**
     * nextListURL is a path relative to the feed read base. When it is null, nothing is sent and
     * the handler is never called, so callers detect the last page themselves.
     */
    public static void requestNextSetOfPaginatedData(PaginatedList list, JsonHttpResponseHandler responseHandler) {
        if (list.nextListURL != null) {
            get(getFeedReadEndpoint(list.nextListURL), responseHandler);
        }
    }

    /**
     * Mirror of the next-page call, using previousListURL, with the same silent no-op when it is
     * null.
     */
    public static void requestPreviousSetOfPaginatedData(PaginatedList list, JsonHttpResponseHandler responseHandler) {
        if (list.previousListURL != null) {
            get(getFeedReadEndpoint(list.previousListURL), responseHandler);
        }
    }

    /**
     * Post reactions share one resource: POST with type LIKE or DISLIKE to
     * /v1/post/{id}/likestates, and DELETE on the same path in removeLikes to clear it.
     */
    public static void likeOn(NewsFeedPost post, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/post/" + post.serverId + "/likestates";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "LIKE");
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    /**
     * Same body shape as likeOn but with type DISLIKE; a second POST replaces the reaction on the
     * server's likestates resource rather than adding a new path.
     */
    public static void dislikeOn(NewsFeedPost post, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/post/" + post.serverId + "/likestates";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "DISLIKE");
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    /**
     * DELETE on likestates with no body clears whichever reaction the current user had on the
     * post.
     */
    public static void removeLikes(NewsFeedPost post, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/post/" + post.serverId + "/likestates";
        delete(getFeedWriteEndpoint(endpoint), responseHandler);
    }

    /**
     * Comment reactions follow the post pattern but live under /v1/comment/{id}/likestates.
     */
    public static void likeOn(NewsFeedComment comment, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/comment/" + comment.serverId + "/likestates";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "LIKE");
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    public static void dislikeOn(NewsFeedComment comment, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/comment/" + comment.serverId + "/likestates";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "DISLIKE");
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    public static void removeLikes(NewsFeedComment comment, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/comment/" + comment.serverId + "/likestates";
        delete(getFeedWriteEndpoint(endpoint), responseHandler);
    }

    /**
     * Replies use the comment likestates path as well, keyed by the reply's own server id.
     */
    public static void likeOn(NewsFeedReply reply, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/comment/" + reply.serverId + "/likestates";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "LIKE");
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    public static void dislikeOn(NewsFeedReply reply, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/comment/" + reply.serverId + "/likestates";
        JSONObject params = new JSONObject();
        try {
            params.put("type", "DISLIKE");
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    public static void removeLikes(NewsFeedReply reply, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/comment/" + reply.serverId + "/likestates";
        delete(getFeedWriteEndpoint(endpoint), responseHandler);
    }

    /**
     * Fetches one post by id from the feed read base.
     */
    public static void getSinglePostById(String serverId, JsonHttpResponseHandler responseHandler) {
        get(getFeedReadEndpoint("/v1/post/" + serverId), responseHandler);
    }

    /**
     * Only a 201 status with a non-null body counts as success. The new comment is then parsed,
     * appended to the in-memory post, and passed to the handler. Any other 2xx gives onFail(null,
     * false), and HTTP failures go through checkBlockAndFail, so a 403 also shows the blocked
     * alert.
     */
    public static void postComment(String content, final NewsFeedPost post, final CoreObjectHandler handler) {
        String endpoint = "/v1/post/" + post.serverId + "/comments";
        JSONObject params = new JSONObject();
        try {
            params.put("message", content);
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                if (i == 201 && jsonObject != null) {
                    NewsFeedComment comment = new NewsFeedComment();
                    comment.fromJSON(jsonObject);
                    post.appendComment(comment);
                    handler.onSuccess(comment);
                } else {
                    handler.onFail(null, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                checkBlockAndFail(statusCode, handler);
            }
        });
    }

    /**
     * Posts to the parent comment's replies, addressed to the author of the reply being answered.
     * comment_reply_id is the reply's server id parsed as an int, and only JSONException is caught
     * here. A non-numeric id therefore throws NumberFormatException out of this method before
     * anything is sent. On 201, the new reply is appended to the parent comment.
     */
    public static void postReplyToReply(String message, final NewsFeedComment comment,
                                        NewsFeedReply reply,
                                        final CoreObjectHandler handler) {
        String endpoint = "/v1/comment/" + comment.serverId + "/replies";
        JSONObject params = new JSONObject();
        final String userId = reply.posterId;
        try {
            params.put("message", message);
            params.put("to_user_id", userId);
            params.put("comment_reply_id", Integer.parseInt(reply.serverId));
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                if (i == 201 && jsonObject != null) {
                    NewsFeedReply r = new NewsFeedReply();
                    r.fromJSON(jsonObject);
                    comment.appendReply(r);
                    handler.onSuccess(r);
                } else {
                    handler.onFail(null, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                checkBlockAndFail(statusCode, handler);
            }
        });
    }

    /**
     * Replies directly to the comment: addressed to the comment's author, with comment_reply_id 0
     * in place of a reply id. Success and failure handling match postReplyToReply.
     */
    public static void postReplyToComment(String message, final NewsFeedComment comment,
                                          final CoreObjectHandler handler) {
        String endpoint = "/v1/comment/" + comment.serverId + "/replies";
        JSONObject params = new JSONObject();
        final String userId = comment.posterId;
        try {
            params.put("message", message);
            params.put("to_user_id", userId);
            params.put("comment_reply_id", 0);
        } catch (JSONException e) {
            DebugUtil.logError(e);
        }

        post(getFeedWriteEndpoint(endpoint), params, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                if (i == 201 && jsonObject != null) {
                    NewsFeedReply r = new NewsFeedReply();
                    r.fromJSON(jsonObject);
                    comment.appendReply(r);
                    handler.onSuccess(r);
                } else {
                    handler.onFail(null, false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                checkBlockAndFail(statusCode, handler);
            }
        });
    }

    /**
     * Requires a signed-in user. For the user's own id, AppSettings.currentUser itself is fetched,
     * so that object is updated in place. Any other id gets a fresh Profile.
     */
    public static void requestUserProfile(String userId, CoreObjectHandler handler) {
        if (userId.equals(AppSettings.getInstance().currentUser.user.userId)) {
            requestUserProfile(AppSettings.getInstance().currentUser, handler);
        } else {
            Profile profile = new Profile(userId);
            requestUserProfile(profile, handler);
        }
    }

    /**
     * Forces synchronous mode, as getUseSynchronousMode below returns true. The callbacks
     * therefore run on the thread carrying the request, a pool thread when called from the main
     * thread, and the JSON is parsed there. Only the final handler calls are moved to the main
     * thread.
     */
    public static void requestUserProfile(final Profile profile, final CoreObjectHandler handler) {
        String userId = profile.user.userId;

        get(getDefaultEndpoint("/v1/user/" + userId), new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                final JSONObject payload = ifSuccessReturnPayload(jsonObject);
                if (payload != null) {
                    profile.fromJSON(payload);
                    final AppSettings settings = AppSettings.getInstance();
                    // When the fetched profile is the signed-in user, the error reporter's person
                    // data and the cached avatar and name are refreshed as well.
                    if (profile.user.userId.equals(settings.currentUser.user.userId)) {
                        Rollbar.instance().setPersonData(profile.user.userId, profile.user.fullName, profile.email);
                        settings.setUserAvatar(profile.user.imageUrl);
                        settings.setUserName(profile.user.fullName);
                    }

                    // HTTP 206 (Partial Content) is reported as handler.onFail(profile, true) with
                    // the parsed profile; any other success status calls onSuccess. observeOn
                    // delivers either call on the main thread.
                    Observable.just(i)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Integer>() {
                                @Override
                                public void call(Integer integer) {
                                    if (integer == 206) {
                                        handler.onFail(profile, true);
                                    } else {
                                        handler.onSuccess(profile);
                                    }
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    DebugUtil.logError(throwable);
                                }
                            });
                } else {
                    // Reached when the body lacks status.success true or a payload object.
                    failOnMainThread();
                }
            }

            // Observable.just(null).toCompletable completes at once, so this runs
            // handler.onFail(null, false) exactly once on the main thread.
            private void failOnMainThread() {
                Observable.just(null)
                        .toCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action0() {
                            @Override
                            public void call() {
                                handler.onFail(null, false);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                DebugUtil.logError(throwable);
                            }
                        });
            }

            // Selects the sync client in getClient and triggers the move to the pool when called
            // from the main looper.
            @Override
            public boolean getUseSynchronousMode() {
                return true;
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                failOnMainThread();
            }
        });
    }

    /**
     * PUTs the caller's JSON to /v2/user/; the handler receives the server reply unchanged.
     */
    public static void updateUserProfile(JSONObject params, JsonHttpResponseHandler handler) {
        put(getDefaultEndpoint("/v2/user/"), params, handler);
    }

    /**
     * Upload lifecycle, all on the feed write base under the signed-in user: register, refresh
     * token, cancel and list pending. This first step POSTs the caller's description of the
     * upload.
     */
    public static void registerUpload(JSONObject params, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload";
        post(getFeedWriteEndpoint(endpoint), params, responseHandler);
    }

    public static void refreshUploadWithId(String uploadId, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload/" + uploadId + "/token";
        // Requests a new token for an existing upload; it sends no body.
        post(getFeedWriteEndpoint(endpoint), null, responseHandler);
    }

    /**
     * DELETE on the upload resource itself cancels it.
     */
    public static void cancelUpload(String uploadId, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload/" + uploadId;
        delete(getFeedWriteEndpoint(endpoint), responseHandler);
    }

    /**
     * Lists pending uploads; this read goes to the feed write base, where the other upload calls
     * live.
     */
    public static void getPendingUploads(JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload/all";
        get(getFeedWriteEndpoint(endpoint), responseHandler);
    }

    /**
     * Same team path as followTeam but with the query followBrands=FALSE, and no body.
     */
    public static void onboardingFollowTeam(final Team team, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String teamId = String.valueOf(team.teamId);
        String endpoint = "/v1/user/" + userId + "/teams/" + teamId + "/?followBrands=FALSE";
        put(getDefaultEndpoint(endpoint), null, responseHandler);
    }

    /**
     * Looks up onboarding suggestions by the team's tag id, not its team id.
     */
    public static void getOnboardingTagProfile(Team team, JsonHttpResponseHandler handler) {
        String tagId = String.valueOf(team.tagId);
        String endpoint = "/v1/options/suggestions/onboardTag/" + tagId;
        get(getDefaultEndpoint(endpoint), handler);
    }

    /**
     * Marks the signed-in user as onboarded with a bodiless PUT.
     */
    public static void onboardingComplete(JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/onboarded";
        put(getDefaultEndpoint(endpoint), null, responseHandler);
    }

    /**
     * A null postId means the upload starts a new post: PUT on .../post. Otherwise the upload is
     * attached to an existing post by POST on .../post/{postId}/complete. Neither sends a body.
     */
    public static void completePostUpload(Upload upload, JsonHttpResponseHandler responseHandler) {
        String parentId = upload.postId;
        String userId = AppSettings.getInstance().currentUser.user.userId;

        if (parentId == null) {
            String endpoint = "/v1/user/" + userId + "/upload/" + upload.uploadId + "/post";
            put(getFeedWriteEndpoint(endpoint), null, responseHandler);
        } else {
            String endpoint = "/v1/user/" + userId + "/upload/" + upload.uploadId + "/post/" + parentId + "/complete";
            post(getFeedWriteEndpoint(endpoint), null, responseHandler);
        }
    }

    /**
     * Uses the finished upload as the profile image via a bodiless PUT on .../profile.
     */
    public static void completeProfileUpload(Upload upload, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload/" + upload.uploadId + "/profile";
        put(getFeedWriteEndpoint(endpoint), null, responseHandler);
    }

    /**
     * Same as completeProfileUpload but on .../background.
     */
    public static void completeProfileCoverUpload(Upload upload, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload/" + upload.uploadId + "/background";
        put(getFeedWriteEndpoint(endpoint), null, responseHandler);
    }

    /**
     * Sets the upload status through the query string rather than a body.
     */
    public static void markUploadWithIdUploaded(Upload upload, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String endpoint = "/v1/user/" + userId + "/upload/" + upload.uploadId + "?status=UPLOADED";
        put(getFeedWriteEndpoint(endpoint), null, responseHandler);
    }

    /**
     * With lastModified set, the formatted date is URL-encoded into the query, so for example ':'
     * becomes %3A and '+' becomes %2B. If formatting or encoding throws, the endpoint stays plain
     * /v1/tag, which fetches without the lastModified filter.
     */
    public static void requestTags(Date lastModified, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/tag";
        if (lastModified != null) {
            try {
                String modString = CoreObject.formatDate(lastModified);
                endpoint = "/v1/tag?lastModified=" + URLEncoder.encode(modString, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        get(getDefaultEndpoint(endpoint), responseHandler);
    }

    /**
     * Same incremental pattern as requestTags, applied to team attributes.
     */
    public static void requestTeams(Date lastModified, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/options/teams/attributes";
        if (lastModified != null) {
            try {
                String modString = CoreObject.formatDate(lastModified);
                endpoint = "/v1/options/teams/attributes?lastModified=" + URLEncoder.encode(modString, "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        get(getDefaultEndpoint(endpoint), responseHandler);
    }

    /**
     * Plain GETs on the default base that return the server's option lists unchanged.
     */
    public static void getPolicyOptions(JsonHttpResponseHandler handler) {
        get(getDefaultEndpoint("/v1/options/policies"), handler);
    }

    public static void requestSocialFriends(JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v1/options/socialfriends"), responseHandler);
    }

    public static void getTopPellevik(JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v1/options/suggestions/topfancred"), responseHandler);
    }

    /**
     * The id goes into the path unencoded, so it is expected to be URL-safe already.
     */
    public static void getSuggestedUsersForTagId(String id, JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v2/options/suggestions/tag/" + id), responseHandler);
    }

    /**
     * Users followed by any user id, not only the signed-in one.
     */
    public static void requestFollowing(String userId, JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v1/user/" + userId + "/followed"), responseHandler);
    }

    public static void requestFollowers(String userId, JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v1/user/" + userId + "/followers"), responseHandler);
    }

    /**
     * Following and unfollowing a team share one path: PUT adds the follow and DELETE removes it.
     */
    public static void followTeam(Team team, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String teamId = String.valueOf(team.teamId);
        String path = "/v1/user/" + userId + "/teams/" + teamId;

        put(getDefaultEndpoint(path), null, responseHandler);
    }

    public static void unfollowTeam(Team team, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String teamId = String.valueOf(team.teamId);
        String path = "/v1/user/" + userId + "/teams/" + teamId;
        delete(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * Follows one user with a bodiless PUT on /followed/{id}.
     */
    public static void followPerson(User user, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String followedUserId = user.userId;
        String path = "/v1/user/" + userId + "/followed/" + followedUserId;
        put(getDefaultEndpoint(path), null, responseHandler);
    }

    /**
     * Sends a JSON array of user ids as the PUT body to /followed/. An empty list sends [].
     */
    public static void followPeople(List<User> user, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String path = "/v1/user/" + userId + "/followed/";
        JSONArray array = new JSONArray();
        for (User u : user) {
            array.put(u.userId);
        }
        put(getDefaultEndpoint(path), array, responseHandler);
    }

    /**
     * DELETE on the same path followPerson uses with PUT.
     */
    public static void unfollowPerson(User user, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String followedUserId = user.userId;
        String path = "/v1/user/" + userId + "/followed/" + followedUserId;

        delete(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * Ids only, not full user objects, for the signed-in user.
     */
    public static void requestFollowedUserIds(JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String path = "/v1/user/" + userId + "/followed/ids";

        get(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * Blocking mirrors following: PUT on /blocks/{id} adds a block and DELETE on the same path
     * lifts it.
     */
    public static void blockPerson(User user, JsonHttpResponseHandler responseHandler) {
        String userID = AppSettings.getInstance().currentUser.user.userId;
        String blockedUserId = user.userId;
        String path = "/v1/user/" + userID + "/blocks/" + blockedUserId;

        put(getDefaultEndpoint(path), null, responseHandler);
    }

    public static void unblockPerson(User user, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String blockedUser = user.userId;
        String path = "/v1/user/" + userId + "/blocks/" + blockedUser;

        delete(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * Full block list of the signed-in user, while requestBlockedUserIds returns ids only.
     */
    public static void getBlockList(JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String path = "/v1/user/" + userId + "/blocks";

        get(getDefaultEndpoint(path), responseHandler);
    }

    public static void requestBlockedUserIds(JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String path = "/v1/user/" + userId + "/blocks/ids";

        get(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * Asks the feed read base for a shareable URL of the post.
     */
    public static void getPublicURLforPostId(String postId, JsonHttpResponseHandler responseHandler) {
        get(getFeedReadEndpoint("/v1/post/" + postId + "/url"), responseHandler);
    }

    /**
     * The child id comes first in the arguments, but the path puts the parent post before the
     * comment.
     */
    public static void deleteComment(String commentId, String parentId, JsonHttpResponseHandler responseHandler) {
        delete(getFeedWriteEndpoint("/v1/post/" + parentId + "/comments/" + commentId), responseHandler);
    }

    /**
     * Same argument order as deleteComment, with the parent comment in the path before the reply.
     */
    public static void deleteReply(String replyId, String parentId, JsonHttpResponseHandler responseHandler) {
        delete(getFeedWriteEndpoint("/v1/comment/" + parentId + "/replies/" + replyId), responseHandler);
    }

    /**
     * DELETE on the post resource on the feed write base.
     */
    public static void deletePost(String postId, JsonHttpResponseHandler responseHandler) {
        delete(getFeedWriteEndpoint("/v1/post/" + postId), responseHandler);
    }

    /**
     * Reads the user tags attached to a post.
     */
    public static void getUserTagsForPostById(String postId, JsonHttpResponseHandler responseHandler) {
        get(getFeedReadEndpoint("/v1/post/" + postId + "/utags"), responseHandler);
    }

    /**
     * The query is URL-encoded, so "Ann Lee" is sent as "Ann+Lee". Java guarantees UTF-8 support,
     * so the catch that logs and sends nothing does not trigger for this charset.
     */
    public static void searchUsersForQuery(String query, JsonHttpResponseHandler responseHandler) {
        try {
            get(getDefaultEndpoint("/v1/user/?field=fullName&value=" + URLEncoder.encode(query, "UTF-8")), responseHandler);
        } catch (UnsupportedEncodingException e) {
            DebugUtil.logError(e);
        }
    }

    /**
     * With a null lastId, the endpoint has no query. Otherwise lastId is appended unencoded.
     */
    public static void getFeaturedMessage(String lastId, JsonHttpResponseHandler responseHandler) {
        String endpoint = "/v1/options/fmsg";
        if (lastId != null) endpoint += "?lastID=" + lastId;
        get(getDefaultEndpoint(endpoint), responseHandler);
    }

    /**
     * Without an upload, the post is created at /v1/post. With one, it goes under the user's
     * upload path, so the server links the media to the post. Either way, the body comes from
     * post.toJSON.
     */
    public static void post(UserPost post, Upload upload, JsonHttpResponseHandler responseHandler) {
        String path;

        if (upload == null) {
            path = "/v1/post";
        } else {
            path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/upload/" + upload.uploadId + "/post";
        }

        DebugUtil.log("path: " + path);

        JSONObject params = post.toJSON();
        post(getFeedWriteEndpoint(path), params, responseHandler);
    }

    /**
     * Edits use PUT, and the path carries post.id, with or without the upload segment.
     */
    public static void editPost(UserPost post, Upload upload, JsonHttpResponseHandler responseHandler) {
        String path;

        if (upload == null) {
            path = "/v1/post/" + post.id;
        } else {
            path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/upload/" + upload.uploadId + "/post/" + post.id;
        }

        DebugUtil.log("path: " + path);

        JSONObject params = post.toJSON();
        put(getFeedWriteEndpoint(path), params, responseHandler);
    }

    /**
     * Removes one user tag from a post by its tag id.
     */
    public static void removeUserTagFromPost(String postId, String userTagId, JsonHttpResponseHandler responseHandler) {
        delete(getFeedWriteEndpoint("/v1/post/" + postId + "/utags/" + userTagId), responseHandler);

    }

    /**
     * Registers this device's push token, sending the stored device id as uuid and type android.
     */
    public static void registerDevice(String fcmToken, JsonHttpResponseHandler responseHandler) {
        String userId = AppSettings.getInstance().currentUser.user.userId;
        String path = "/v1/user/" + userId + "/device";

        JSONObject params = new JSONObject();
        try {
            params.put("type", "android");
            params.put("uuid", AppSettings.getInstance().deviceId);
            params.put("push_token", fcmToken);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getDefaultEndpoint(path), params, responseHandler);
    }

    /**
     * Returns the count of new notifications as raw JSON to the handler.
     */
    public static void requestNotificationCount(JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications/newcount";
        get(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * The URL, including the current user id, is fixed when this method runs. The request itself
     * is sent only on each subscription, on the io scheduler. Responses that are null or have no
     * data are filtered out, in which case the subscriber sees onCompleted with no item.
     */
    public static Observable<NotificationIndicator> requestNotificationIndicator(Context context) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications/indicator";
        String url = getDefaultEndpoint(context, path);
        return Observable.create(new Observable.OnSubscribe<NotificationIndicator>() {
            @Override
            public void call(final Subscriber<? super NotificationIndicator> subscriber) {
                // The inner subscription forwards each event only while the outer subscriber is
                // still subscribed, so late results after an unsubscribe are dropped.
                Subscription subscription = UserOperations.getInstance()
                        .api()
                        .getNotificationIndicator(url)
                        .filter(new Func1<ApiResponse<NotificationIndicatorResponse>, Boolean>() {
                            @Override
                            public Boolean call(ApiResponse<NotificationIndicatorResponse> response) {
                                return response != null && response.data != null;
                            }
                        })
                        .map(new Func1<ApiResponse<NotificationIndicatorResponse>, NotificationIndicator>() {
                            @Override
                            public NotificationIndicator call(ApiResponse<NotificationIndicatorResponse> response) {
                                return NotificationIndicatorResponse.convert(response.data);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<NotificationIndicator>() {
                            @Override
                            public void onCompleted() {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(NotificationIndicator notificationCount) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(notificationCount);
                                }
                            }
                        });
                // Ties the outer subscriber to the inner subscription, so unsubscribing from the
                // returned Observable also unsubscribes the API call.
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });


    }

    /**
     * First notification page. Unlike the indicator, a null response or missing data throws inside
     * filter, which Rx delivers to the subscriber as onError with "error response".
     */
    public static Observable<PaginatedNotificationList> requestNotificationList() {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications/page/first";
        String url = getDefaultEndpoint(path);
        return Observable.create(new Observable.OnSubscribe<PaginatedNotificationList>() {
            @Override
            public void call(final Subscriber<? super PaginatedNotificationList> subscriber) {
                Subscription subscription = UserOperations.getInstance()
                        .api()
                        .getNotificationsList(url)
                        .filter(new Func1<ApiResponse<NotificationListResponse>, Boolean>() {
                            @Override
                            public Boolean call(ApiResponse<NotificationListResponse> response) {
                                if (response == null || response.data == null) {
                                    throw new RuntimeException("error response");
                                }
                                return true;
                            }
                        })
                        .map(new Func1<ApiResponse<NotificationListResponse>, PaginatedNotificationList>() {
                            @Override
                            public PaginatedNotificationList call(ApiResponse<NotificationListResponse> notificationList) {
                                // Copies the next and previous page paths and converts every entry
                                // in order; an empty notifications list gives an empty allItems.
                                PaginatedNotificationList result = new PaginatedNotificationList();
                                NotificationListResponse response = notificationList.data;
                                result.nextListURL = response.nextPagePath();
                                result.previousListURL = response.previousPagePath();

                                result.allItems = new ArrayList<>();
                                for (NotificationResponse notificationEntry : response.notifications()) {
                                    Notification notification = NotificationResponse.convert(notificationEntry);
                                    result.allItems.add(notification);
                                }
                                return result;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<PaginatedNotificationList>() {
                            @Override
                            public void onCompleted() {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(PaginatedNotificationList notificationList) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(notificationList);
                                }
                            }
                        });
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Fetches a further page from a path taken from an earlier list. A null path returns an error
     * Observable right away and sends nothing. Otherwise the path is resolved against the feed
     * read base.
     */
    public static Observable<PaginatedNotificationList> requestMoreNotifications(String path) {
        if (path == null) {
            return Observable.error(new IllegalArgumentException("no next page"));
        }

        String url = getFeedReadEndpoint(path);
        return Observable.create(new Observable.OnSubscribe<PaginatedNotificationList>() {
            @Override
            public void call(final Subscriber<? super PaginatedNotificationList> subscriber) {
                Subscription subscription = UserOperations.getInstance()
                        .api()
                        .getNotificationsList(url)
                        .filter(new Func1<ApiResponse<NotificationListResponse>, Boolean>() {
                            @Override
                            public Boolean call(ApiResponse<NotificationListResponse> response) {
                                if (response == null || response.data == null) {
                                    throw new RuntimeException("error response");
                                }
                                return true;
                            }
                        })
                        .map(new Func1<ApiResponse<NotificationListResponse>, PaginatedNotificationList>() {
                            @Override
                            public PaginatedNotificationList call(ApiResponse<NotificationListResponse> notificationList) {
                                PaginatedNotificationList result = new PaginatedNotificationList();
                                NotificationListResponse response = notificationList.data;
                                result.nextListURL = response.nextPagePath();
                                result.previousListURL = response.previousPagePath();

                                result.allItems = new ArrayList<>();
                                for (NotificationResponse notificationEntry : response.notifications()) {
                                    Notification notification = NotificationResponse.convert(notificationEntry);
                                    result.allItems.add(notification);
                                }
                                return result;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<PaginatedNotificationList>() {
                            @Override
                            public void onCompleted() {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(e);
                                }
                            }

                            @Override
                            public void onNext(PaginatedNotificationList notificationList) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(notificationList);
                                }
                            }
                        });
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Sets both seen and viewed; markNotificationAsViewed sets viewed only.
     */
    public static void markNotificationAsOpened(int notificationId, JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications/" + notificationId + "?seen=TRUE&viewed=TRUE";
        put(getDefaultEndpoint(path), null, responseHandler);
    }

    public static void markNotificationAsViewed(int notificationId, JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications/" + notificationId + "?viewed=TRUE";
        put(getDefaultEndpoint(path), null, responseHandler);
    }

    /**
     * Marks every notification viewed with one bodiless PUT.
     */
    public static void markAllNotificationViewed(JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications?viewed=TRUE";
        put(getDefaultEndpoint(path), null, responseHandler);
    }

    /**
     * POSTs an empty request to the user's notifications collection.
     */
    public static void testNotification(JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/notifications";
        post(getDefaultEndpoint(path), null, responseHandler);
    }

    /**
     * Plain GET of the score report on the default base.
     */
    public static void getScoreReport(JsonHttpResponseHandler responseHandler) {
        String path = "/v1/score/report";
        get(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * Reads the signed-in user's settings; modifyUserSettings PUTs the caller's JSON to the same
     * path.
     */
    public static void getUserSettings(JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/settings";
        get(getDefaultEndpoint(path), responseHandler);
    }

    public static void modifyUserSettings(JSONObject params, JsonHttpResponseHandler responseHandler) {
        String path = "/v1/user/" + AppSettings.getInstance().currentUser.user.userId + "/settings";
        put(getDefaultEndpoint(path), params, responseHandler);
    }

    /**
     * Any authType other than FACEBOOK selects the twitter path. The secret is sent only when
     * non-null.
     */
    public static void linkSocialMediaAccount(SocialManager.SocialAuthType authType, String token, String secret,
                                              JsonHttpResponseHandler responseHandler) {
        String path = "/v2/settings/";
        if (authType == SocialManager.SocialAuthType.FACEBOOK) {
            path += "facebook";
        } else {
            path += "twitter";
        }

        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            if (secret != null) {
                params.put("secret", secret);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        put(getDefaultEndpoint(path), params, responseHandler);
    }

    /**
     * Uses the same provider choice as linkSocialMediaAccount, with DELETE.
     */
    public static void unlinkSocialMediaAccount(SocialManager.SocialAuthType authType, JsonHttpResponseHandler responseHandler) {
        String path = "/v2/settings/";
        if (authType == SocialManager.SocialAuthType.FACEBOOK) {
            path += "facebook";
        } else {
            path += "twitter";
        }

        delete(getDefaultEndpoint(path), responseHandler);
    }

    /**
     * POSTs the token, secret and verifier from the sign-in step and returns the server's header
     * response to the handler.
     */
    public static void getTwitterAccessTokenHeader(String token, String secret, String verifier,
                                                    JsonHttpResponseHandler responseHandler) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("secret", secret);
            params.put("verifier", verifier);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        post(getDefaultEndpoint("/v2/twitter/accesstoken/header"), params, responseHandler);
    }

    /**
     * The int team id goes straight into the path. PUT declares and DELETE renounces.
     */
    public static void declareAllegiance(int teamId, JsonHttpResponseHandler responseHandler) {
        put(getDefaultEndpoint("/v2/user/allegiances/" + teamId), null, responseHandler);
    }

    public static void renounceAllegiance(int teamId, JsonHttpResponseHandler responseHandler) {
        delete(getDefaultEndpoint("/v2/user/allegiances/" + teamId), responseHandler);
    }

    /**
     * The plural path lists all of a user's allegiances, while requestAllegiance queries the
     * singular path for one team.
     */
    public static void requestUserAllegiances(String userId, JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v2/user/" + userId + "/allegiances/"), responseHandler);
    }

    public static void requestAllegiance(String teamId, String userId, JsonHttpResponseHandler responseHandler) {
        get(getDefaultEndpoint("/v2/user/" + userId + "/allegiance/" + teamId), responseHandler);
    }

    /**
     * The API object is fetched when this method runs. The signature URL is a fixed absolute
     * address, not one built from EnvConfig. Errors are printed and rewrapped as RuntimeException
     * prefixed "Network error: ", so the original exception type is lost but its message kept.
     */
    public static Observable<CloudinarySignature> requestCloudinarySignature(final String resourceType) {
        final PellevikApi api = UserOperations.getInstance()
                .api();
        return Observable.create(new Observable.OnSubscribe<CloudinarySignature>() {
            @Override
            public void call(final Subscriber<? super CloudinarySignature> subscriber) {
                Subscription subscription = api.requestSignature("https://media.example/images/signature",
                        resourceType)
                        .map(new Func1<CloudinarySignatureResponse, CloudinarySignature>() {
                            @Override
                            public CloudinarySignature call(CloudinarySignatureResponse response) {
                                return CloudinarySignatureResponse.convert(response);
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Subscriber<CloudinarySignature>() {
                            @Override
                            public void onCompleted() {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onCompleted();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(new RuntimeException("Network error: " + e.getMessage()));
                                }
                            }

                            @Override
                            public void onNext(CloudinarySignature signature) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(signature);
                                }
                            }
                        });
                subscriber.add(new Subscription() {
                    @Override
                    public void unsubscribe() {
                        subscription.unsubscribe();
                    }

                    @Override
                    public boolean isUnsubscribed() {
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Reads user_msg and err_code from the error body. INVALID_CLIENT_TOKEN logs the user out and
     * then still falls through to showing the message. LOCKED_ACCOUNT shows its own alert and logs
     * out. BLOCKED_USER shows only the blocked dialog. A null error or an empty message leads to
     * the generic text.
     */
    public static void showDefaultError(JSONObject error) {
        String message = null;
        String code = null;
        if (error != null) {
            DebugUtil.log(error.toString());
            message = error.optString("user_msg", null);
            code = error.optString("err_code", null);
        }

        if ("INVALID_CLIENT_TOKEN".equals(code)) {
            AppSettings.getInstance().logout();
        } else if ("LOCKED_ACCOUNT".equals(code)) {
            AlertUtil.show("Error", "This account has been locked, please contact help@company.example.");
            AppSettings.getInstance().logout();
            return;
        } else if ("BLOCKED_USER".equals(code)) {
            AlertUtil.showBlocked();
            return;
        }

        if (message == null || message.isEmpty()) {
            message = "Sorry - something went wrong, please try again later.";
        }

        AlertUtil.show("Error", message);
    }

    /**
     * Returns true only when it showed an alert, so callers can show their own message when this
     * returns false.
     */
    public static boolean showLoginError(JSONObject error) {
        String code = null;
        if (error != null) {
            code = error.optString("err_code", null);
        }

        if ("LOCKED_ACCOUNT".equals(code)) {
            AlertUtil.show("Error", "This account has been locked, please contact help@company.example.");
            return true;
        } else if ("CLIENT_UPGRADE_REQUIRED".equals(code)) {
            AlertUtil.show("Error", "This version of Pellevik is out of date. Please update to login.");
            return true;
        }

        return false;
    }

    /**
     * Checks the shared login codes first, then the email-specific ones. false means no code
     * matched and nothing was shown.
     */
    public static boolean showEmailLoginError(JSONObject error) {
        if (showLoginError(error)) {
            return true;
        } else {
            String code = null;
            if (error != null) {
                code = error.optString("err_code", null);
            }

            if ("BAD_EMAIL".equals(code)) {
                AlertUtil.show("Error", "This email has not been associated with a Pellevik account. Try a different e-mail, or login with Facebook.");
                return true;
            } else if ("BAD_PASSWORD".equals(code)) {
                AlertUtil.show("Error", "Password was incorrect, please try again.");
                return true;
            } else if ("PASSWORD_RESET".equals(code)) {
                AlertUtil.show("Error", "Your password has been flagged for reset, please reset it using your email.");
                return true;
            }
        }
        return false;
    }

    /**
     * For invalid credentials or an already-linked account, the Facebook session is also ended so
     * the next attempt starts from a fresh sign-in. Other codes go to showDefaultError.
     */
    public static void showLinkFacebookFailure(JSONObject error) {
        String code = null;
        if (error != null) {
            code = error.optString("err_code", null);
        }

        if ("FACEBOOK_AUTH_FAILURE".equals(code)) {
            AlertUtil.show("Error", "Sorry, your Facebook credentials were invalid. Please try signing in again.");
            SocialManager.getInstance().logoutOfFacebook();
        } else if ("ACCOUNT_ALREADY_LINKED".equals(code)) {
            AlertUtil.show("Error", "Sorry, this Facebook account is already linked to another Pellevik user.");
            SocialManager.getInstance().logoutOfFacebook();
        } else {
            showDefaultError(error);
        }
    }

    /**
     * Same two cases as the Facebook variant, but no session is ended.
     */
    public static void showLinkTwitterFailure(JSONObject error) {
        String code = null;
        if (error != null) {
            code = error.optString("err_code", null);
        }

        if ("TWITTER_AUTH_FAILURE".equals(code)) {
            AlertUtil.show("Error", "Sorry, your Twitter credentials were invalid. Please try signing in again.");
        } else if ("ACCOUNT_ALREADY_LINKED".equals(code)) {
            AlertUtil.show("Error", "Sorry, this Twitter account is already linked to another Pellevik user.");
        } else {
            showDefaultError(error);
        }
    }

    /**
     * Only FINAL_AUTH_TYPE has a dedicated message; everything else is handled by
     * showDefaultError.
     */
    public static void showUnlinkFailure(JSONObject error) {
        String code = null;
        if (error != null) {
            code = error.optString("err_code", null);
        }

        if ("FINAL_AUTH_TYPE".equals(code)) {
            AlertUtil.show("Error", "Sorry, you can't unlink your Facebook account until you add an email and password to your account.");
        } else {
            showDefaultError(error);
        }
    }

    /**
     * A 403 shows the blocked alert and calls onFail(null, true). Every other status calls
     * onFail(null, false), so the second argument is true only for 403.
     */
    public static void checkBlockAndFail(int i, CoreObjectHandler handler) {
        if (i == 403) {
            AlertUtil.showBlocked();
            handler.onFail(null, true);
        } else {
            handler.onFail(null, false);
        }
    }

    /**
     * Success means a "status" object whose boolean "success" is true; for example,
     * {"status":{"success":true}} passes. {"status":{}} makes getBoolean throw, which is logged
     * and returns false. A null body or one without status also returns false.
     */
    public static boolean checkSuccess(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("status")) {
                JSONObject status = jsonObject.getJSONObject("status");
                return status.getBoolean("success");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return false;
    }

    /**
     * Returns the "payload" object only after checkSuccess passes. A missing or non-object payload
     * is logged and yields null, as does any failed status.
     */
    public static JSONObject ifSuccessReturnPayload(JSONObject jsonObject) {
        if (checkSuccess(jsonObject)) {
            try {
                return jsonObject.getJSONObject("payload");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        return null;
    }

    /**
     * Throttle example: an alert at t=0 sets lastAlert. A call at t=10000 fails the interval test,
     * and one at t=31000 passes, since 31000 > 30000. Without ignoreTime, MainActivity must also
     * be in the foreground. lastAlert changes only when an alert is actually scheduled. ignoreTime
     * true bypasses both checks.
     */
    public static void showNoWebAlert(boolean ignoreTime) {
        if (ignoreTime || (System.currentTimeMillis() - lastAlert) > ALERT_INTERVAL) {
            if (ignoreTime || MainActivity.isForeground()) {
                lastAlert = System.currentTimeMillis();

                // The Completable from just(null) completes at once. observeOn makes onCompleted,
                // and so the dialog, run on the main thread whichever thread called this.
                Observable.just(null)
                        .toCompletable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new CompletableSubscriber() {
                            @Override
                            public void onCompleted() {
                                AlertUtil.show(R.string.no_internet_title, R.string.no_internet_body);
                            }

                            @Override
                            public void onError(Throwable e) {
                                DebugUtil.logError(e);
                            }

                            @Override
                            public void onSubscribe(Subscription d) {
                            }
                        });
            }
        }
    }

    /**
     * Gate used by the get, post, put and delete helpers: false means offline, and the throttled
     * alert has been requested.
     */
    private static boolean checkNetworkAndAlertUser() {
        if (!isNetworkAvailable()) {
            showNoWebAlert(false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A null array, or one where none is
     * connected, gives false.
     */
    private static boolean isNetworkAvailable() {
        if (connectivity == null) {
            connectivity = (ConnectivityManager) MainApplication.getAppComponent().context().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo[] netInfo = connectivity.getAllNetworkInfo();
        if (netInfo != null) {
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
