/*
 * Holds the app's process-wide settings and signed-in user profile as a single instance, keeping
 * small flags and identifiers in SharedPreferences and the profile as JSON in a private file. init
 * must run once before getInstance; it initialises Firebase, builds the instance with reset
 * defaults, then overwrites them with whatever restore finds on disk. The login and logout paths
 * change loginState, currentUser and the saved data together and notify UserOperations, Rollbar
 * and other managers. The vanity slug, teams and tags are refreshed over the API on the io
 * scheduler and reported through Rx subjects; teams and tags write their local databases and save
 * the returned last-modified marker, which the next request sends. Avatar changes reach observers
 * through a publish subject.
 */
package com.pellevik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.pellevik.android.common.AlertUtil;
import com.pellevik.android.common.DebugUtil;
import com.pellevik.android.common.IOUtil;
import com.pellevik.android.common.rollbar.Rollbar;
import com.pellevik.android.injection.user.UserOperations;
import com.pellevik.android.login.CompleteProfileFragment;
import com.pellevik.android.notifications.NotificationManager;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.webservice.Analytics;
import com.pellevik.android.webservice.CrewManager;
import com.pellevik.android.webservice.FCJsonResponseHandler;
import com.pellevik.android.webservice.FeaturedMessage;
import com.pellevik.android.webservice.Profile;
import com.pellevik.android.webservice.User;
import com.pellevik.android.webservice.WebService;
import com.pellevik.android.webservice.api.PellevikApi;
import com.pellevik.android.webservice.core.ApiException;
import com.pellevik.android.webservice.core.ApiResponse;
import com.pellevik.android.webservice.core.CoreObject;
import com.pellevik.android.webservice.core.CoreObjectHandler;
import com.pellevik.android.webservice.model.SportResponse;
import com.pellevik.android.webservice.model.SportsListResponse;
import com.pellevik.android.webservice.model.TagResponse;
import com.pellevik.android.webservice.model.TagsListResponse;
import com.pellevik.android.webservice.model.VanitySlugResponse;
import com.pellevik.android.webservice.tags.TagDb;
import com.pellevik.android.webservice.teams.TeamTagDb;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class AppSettings {
    private static final String TAG = AppSettings.class.getSimpleName();
    /**
     * SETTINGS_PATH names the SharedPreferences file, and USER_PATH names a file under getFilesDir
     * that holds the profile JSON; both start with the class's fully qualified name.
     */
    private static final String SETTINGS_PATH = AppSettings.class.getName() + ".settings";
    private static final String USER_PATH = AppSettings.class.getName() + ".user";

    private final static String KEY_LAST_MODIFIED_TEAMS_TIME = "key_last_modified_teams_time";
    /**
     * This key stores lastModifiedTagsTime, not a teams value.
     */
    private final static String KEY_LAST_MODIFIED_TEAMS_TIME_OF_TAG = "KEY_LAST_MODIFIED_TEAMS_TIME_OF_TAG";
    private final static String KEY_INLINE_EVENTS = "key_inline_events";
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour, the least gap between featured message requests.
     */
    private static final long FEATURED_MESSAGE_POLLING = 60 * 60 * 1000;
    /**
     * Carries tempImageUrl values from setUserTempAvatar to getCurrentUserAvatar subscribers; as a
     * publish subject it gives late subscribers no earlier values.
     */
    private final PublishSubject<String> avatarSubject;
    /**
     * A behavior subject, so a new subscriber gets the latest slug it emitted; volatile because
     * the error callback on an io thread may swap it while refreshVanitySlug reads it on the
     * caller's thread.
     */
    private volatile BehaviorSubject<String> slugSubject;
    /**
     * Signals the end of refreshTeams.
     */
    private volatile PublishSubject<Void> teamsSubject;

    public static final String PELLEVIK_TEAM_PROFILE_ID = "17863";
    public static final String ASN_USER_ID = "123154";

    /**
     * In this class INIT comes from reset, LOGGED_IN from restore or handleLogin, and LOGGED_OUT
     * from localLogout.
     */
    public enum LoginState {
        INIT, LOGGED_OUT, LOGGED_IN, LOGGING_IN
    }

    private Context context;
    /**
     * Set once by init and never cleared, so a second init throws.
     */
    private static AppSettings instance;
    private String pellevikId;
    public String notificationId;
    public LoginState loginState;

    /**
     * Written under the "v" key by saveSettings; restore compares the stored "v", not this field.
     */
    private int settingsVersion;
    public String deviceId;
    public Profile currentUser;
    public boolean coachmarksViewed;
    public boolean coachmarksProfileViewed;
    public boolean dontShowOnAirTips;
    public boolean dontShowEventTips;
    public String eventDbRefPath;
    public boolean isOnAirPressed;
    public FeaturedMessage featuredMessage;

    public Uri deepLink;

    /**
     * Persisted as its JSON string under the "notifications" key.
     */
    public JSONObject notifications;
    private TeamTagDb teamTagDb;
    private TagDb tagDb;

    /**
     * Each marker is returned by the matching db update method and sent with the next refresh
     * request; null until a refresh or restore supplies one.
     */
    private String lastModifiedTeamsTime;
    private String lastModifiedTagsTime;

    /**
     * Final so its identity never changes; reset and logout clear it in place, and restore copies
     * stored entries into it.
     */
    public final Set<String> inlineEvents;
    /**
     * True from the moment a temp avatar URL is set until setUserTempAvatar(null); while true,
     * setUserAvatar leaves tempImageUrl alone.
     */
    private boolean uploadingAvatar;

    public static void init(Context context) {
        if (instance != null) throw new RuntimeException("should not call AppSettings.init more than once");
        // Firebase is initialised before the instance exists, so nothing in the constructor or
        // restore runs ahead of it.
        FirebaseApp.initializeApp(context);
        instance = new AppSettings(context);
        // restore runs after the constructor's reset, so saved values replace the defaults rather
        // than being wiped by them.
        instance.restore();
    }

    public static AppSettings getInstance() {
        if (instance == null) throw new RuntimeException("should call AppSettings.init before using");
        return instance;
    }

    private AppSettings(Context context) {
        this.context = context;
        // Must be created before reset, which clears it.
        inlineEvents = new HashSet<>();
        reset();
        avatarSubject = PublishSubject.create();
        slugSubject = BehaviorSubject.create();
        teamsSubject = PublishSubject.create();
    }

    /**
     * Restores defaults for user-facing state only. deviceId, pellevikId, notificationId and the
     * last-modified times are left untouched. settingsVersion 2 is the version that saveSettings
     * writes.
     */
    public void reset() {
        loginState = LoginState.INIT;
        settingsVersion = 2;
        currentUser = new Profile();
        notifications = null;
        coachmarksViewed = false;
        coachmarksProfileViewed = false;
        dontShowOnAirTips = false;
        dontShowEventTips = false;
        eventDbRefPath = null;
        inlineEvents.clear();
    }

    private void restore() {
        SharedPreferences sp = context.getSharedPreferences(SETTINGS_PATH, Context.MODE_PRIVATE);
        // A missing file reads as version 0, which skips every preference below and keeps reset's
        // defaults.
        int version = sp.getInt("v", 0);
        if (version >= 1) {
            deviceId = sp.getString("deviceId", null);
            pellevikId = sp.getString("pellevikId", null);
            notificationId = sp.getString("notificationId", null);
            coachmarksViewed = sp.getBoolean("coachmarksViewed", false);
            coachmarksProfileViewed = sp.getBoolean("coachmarksProfileViewed", false);
            dontShowOnAirTips = sp.getBoolean("dontShowOnAirTips", false);
            dontShowEventTips = sp.getBoolean("dontShowEventTips", false);
            eventDbRefPath = sp.getString("eventDbRefPath", null);
            // Parsed only when the key exists; a parse failure is logged and notifications stays
            // null from reset.
            if (sp.contains("notifications")) {
                try {
                    notifications = new JSONObject(sp.getString("notifications", null));
                } catch (JSONException je) {
                    Log.e(TAG, je.getMessage());
                }
            }
            lastModifiedTeamsTime = sp.getString(KEY_LAST_MODIFIED_TEAMS_TIME, null);
            lastModifiedTagsTime = sp.getString(KEY_LAST_MODIFIED_TEAMS_TIME_OF_TAG, null);

            pellevikId = sp.getString("pellevikId", null);

            // The set returned by SharedPreferences is not kept; its entries are copied into this
            // object's own set, and an empty stored set leaves the current set as it is.
            Set<String> inlineEvents = sp.getStringSet(KEY_INLINE_EVENTS, new HashSet<String>());
            if (!inlineEvents.isEmpty()) {
                this.inlineEvents.clear();
                this.inlineEvents.addAll(inlineEvents);
            }
        }
        // ANDROID_ID replaces deviceId when none was stored or the stored version is below 2; for
        // example a version 1 file with a saved deviceId still gets a fresh one, and version 0
        // always does.
        if (deviceId == null || version < 2) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The profile file is read whatever the preferences version; a missing or unreadable file
        // gives null and keeps reset's empty Profile.
        String currentUserData = getFileSettings(USER_PATH);
        if (currentUserData != null) {
            currentUser = new Profile();
            try {
                JSONObject json = new JSONObject(currentUserData);
                currentUser.fromJSON(json);
                // Only a saved access token moves the state to LOGGED_IN; otherwise it stays INIT.
                if (currentUser.accessToken != null) {
                    loginState = LoginState.LOGGED_IN;
                }
            } catch (Exception e) {
                DebugUtil.logError(e);
            }
        }
    }

    /**
     * Writes go through MainActivity.getInstance() with mode 0 (MODE_PRIVATE), so saving needs
     * that activity instance, while restore reads through the context given to init.
     */
    private SharedPreferences.Editor getEditor(String path) {
        return MainActivity.getInstance().getSharedPreferences(path, 0).edit();
    }

    /**
     * A null or empty value skips its key, which leaves the earlier stored entry in place rather
     * than removing it, except an empty inlineEvents set, whose stored entry is removed. apply()
     * writes to disk asynchronously.
     */
    public void saveSettings() {
        SharedPreferences.Editor ed = getEditor(SETTINGS_PATH);
        ed.putInt("v", settingsVersion);
        ed.putString("deviceId", deviceId);
        ed.putString("pellevikId", pellevikId);
        ed.putString("notificationId", notificationId);
        ed.putBoolean("coachmarksViewed", coachmarksViewed);
        ed.putBoolean("coachmarksProfileViewed", coachmarksProfileViewed);
        ed.putBoolean("dontShowOnAirTips", dontShowOnAirTips);
        ed.putBoolean("dontShowEventTips", dontShowEventTips);
        ed.putString("eventDbRefPath", eventDbRefPath);
        if (notifications != null) {
            ed.putString("notifications", notifications.toString());
        }
        if(lastModifiedTeamsTime != null) {
            ed.putString(KEY_LAST_MODIFIED_TEAMS_TIME, lastModifiedTeamsTime);
        }
        if(lastModifiedTagsTime != null){
            ed.putString(KEY_LAST_MODIFIED_TEAMS_TIME_OF_TAG, lastModifiedTagsTime);
        }
        if (!inlineEvents.isEmpty()) {
            ed.putStringSet(KEY_INLINE_EVENTS, inlineEvents);
        } else {
            ed.remove(KEY_INLINE_EVENTS);
        }
        ed.apply();
    }

    public void saveCurrentUser() {
        // A null currentUser deletes the profile file through saveFileSettings' null branch.
        if (currentUser != null) {
            saveFileSettings(USER_PATH, currentUser.toJSON().toString());
        } else {
            saveFileSettings(USER_PATH, null);
        }
    }
    /**
     * Created lazily on first use; refreshTeams reaches it from an io thread inside doOnNext.
     */
    public TeamTagDb getTeamTagDb(){
        if(teamTagDb == null){
            teamTagDb = new TeamTagDb(context);
        }
        return teamTagDb;
    }
    public TagDb getTagDb() {
        if (tagDb == null) {
            tagDb = new TagDb(context);
        }
        return tagDb;
    }

    /**
     * Endpoints must be accepted from the payload first; if not, an alert is shown, false is
     * returned and currentUser and loginState are left as they were. On success the profile is
     * filled and saved, UserOperations and Rollbar are told, and only then is the state set to
     * LOGGED_IN.
     */
    public boolean handleLogin(JSONObject payload) {
        if (EnvConfig.getInstance().setEndpointsForPayload(payload)) {
            currentUser.fromJSON(payload);
            saveCurrentUser();

            UserOperations.getInstance().onLoggedIn(currentUser);

            User user = currentUser.user;
            Rollbar.instance().setPersonData(user.userId, user.fullName, currentUser.email);

            loginState = LoginState.LOGGED_IN;
            return true;
        } else {
            showMissingEndpointsAlert();
        }

        return false;
    }

    /**
     * Unlike logout, no server logout request is sent; passing true selects the delete-account
     * alert.
     */
    public void logoutWithDeleteAccount() {
        signOutGoogle();
        localLogout(true);
        PNService.getInstance().destroy();
    }

    public void logout() {
        // The server logout is not awaited: both callbacks are empty, so local logout continues at
        // once whatever the result.
        WebService.logout(new CoreObjectHandler() {
            @Override
            public void onSuccess(CoreObject object) {

            }

            @Override
            public void onFail(CoreObject object, boolean handled) {

            }
        });
        signOutGoogle();
        localLogout(false);
        PNService.getInstance().destroy();
    }

    private void signOutGoogle() {
        // Builds sign-in options so a client can be obtained and signed out; the signOut task's
        // result is not checked.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(MainApplication.getAppComponent().context(), gso);
        signInClient.signOut();
    }

    /**
     * Clears Rollbar person data first, then marks the state LOGGED_OUT before notifying
     * UserOperations. The alert text differs between deleting the account and an ordinary logout.
     * deviceId and pellevikId survive.
     */
    private void localLogout(boolean isDeleteAccount) {
        Rollbar.instance().clearPersonData();

        loginState = LoginState.LOGGED_OUT;
        UserOperations.getInstance().onLoggedOut();
        CrewManager.getInstance().reset();
        inlineEvents.clear();
        // Runs after the managers are reset; it writes settings and overwrites the profile file.
        clearUserData();
        NotificationManager.getInstance().reset();
        if (!isDeleteAccount) {
            AlertUtil.show(R.string.logout_title, R.string.logout_body);
        } else {
            AlertUtil.show(R.string.delete_title, R.string.delete_body);
        }
        // Whichever alert was shown, the app returns to the home screen.
        MainActivity.getInstance().showHome();
    }

    private void clearUserData() {
        // A new Profile rather than null, so saveCurrentUser takes the non-null branch and writes
        // the empty profile's JSON instead of deleting the file.
        currentUser = new Profile();
        notificationId = null;
        saveSettings();
        saveCurrentUser();
    }

    /**
     * Status 200 treats the user as already onboarded and goes home; 201 treats it as a new
     * registration, opens CompleteProfileFragment and records analytics. hasntOnboarded is set
     * after handleLogin has already saved the profile, so the flag is not written to the file
     * here. Any other success code logs in without navigating.
     */
    public void onFacebookLogin(String accessToken) {
        WebService.loginWithFacebook(accessToken, new FCJsonResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject payload = WebService.ifSuccessReturnPayload(response);
                if (AppSettings.getInstance().handleLogin(payload)) {
                    if (statusCode == 200) {
                        MainActivity.getInstance().showHome();
                        AppSettings.getInstance().currentUser.hasntOnboarded = false;
                    } else if (statusCode == 201) {
                        CompleteProfileFragment.show();
                        AppSettings.getInstance().currentUser.hasntOnboarded = true;
                        Analytics.facebookRegistered();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                DebugUtil.log("FAILURE: " + statusCode);
                // errCode stays null when the response or its status object is missing, which
                // leads to the final else branch.
                String errCode = null;
                if (response != null) {
                    DebugUtil.log("FAILURE: " + response.toString());
                    JSONObject status = response.optJSONObject("status");
                    if (status != null) {
                        errCode = status.optString("err_code", null);
                    }
                }
                // The two known codes show an alert and keep the Facebook session; any other
                // failure logs out of Facebook. Every failure path ends on the home screen.
                if ("UNAPPROVED_LOGIN_TYPE".equals(errCode)) {
                    AlertUtil.show("Login With Facebook Disabled", "You must first approve this login method in your settings before you can login this way.");
                } else if ("EMAIL_EXISTS".equals(errCode)) {
                    AlertUtil.show("Login With Facebook Disabled", "Your email address is associated with an existing Pellevik account.");
                } else {
                    SocialManager.getInstance().logoutOfFacebook();
                }
                MainActivity.getInstance().showHome();
            }
        });
    }

    private void showMissingEndpointsAlert() {
        AlertUtil.show(R.string.alert_api_title, R.string.alert_api_body);
    }

    public void refreshFeaturedMessage() {
        final Profile profile = AppSettings.getInstance().currentUser;
        // A poll time of zero or less means never polled. Example: last poll at T, call at T + 30
        // min gives 1,800,000 < 3,600,000, so no request; at T + 61 min the request goes out.
        if (profile.lastFeaturedMessagePollTime <= 0 || System.currentTimeMillis() - profile.lastFeaturedMessagePollTime >= FEATURED_MESSAGE_POLLING) {
            WebService.getFeaturedMessage(profile.lastFeaturedMessageId, new FCJsonResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // The poll time is updated only on 200, so a 204 or a failure lets the next
                    // call try again; it is set on the profile but not saved here.
                    if (statusCode == 200) {
                        profile.lastFeaturedMessagePollTime = System.currentTimeMillis();
                        JSONObject payload = WebService.ifSuccessReturnPayload(response);
                        if (payload != null) {
                            FeaturedMessage message = new FeaturedMessage();
                            message.fromJSON(payload);
                            AppSettings.getInstance().featuredMessage = message;
                        }
                    } else if (statusCode == 204) {
                        AppSettings.getInstance().featuredMessage = null;
                    }
                }

                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    DebugUtil.log("Problem loading featured message: " + responseString);
                }
            });
        }
    }

    public void featuredMessageSeenWithId(String messageId) {
        // Stores the seen id so the next getFeaturedMessage request sends it, and saves the
        // profile at once.
        AppSettings.getInstance().currentUser.lastFeaturedMessageId = messageId;
        saveCurrentUser();
    }

    /**
     * Falls back to "0.0.0" if the package info cannot be found.
     */
    public String getCurrentAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.logError(e);
        }
        return "0.0.0";
    }

    /**
     * Falls back to 0 if the package info cannot be found.
     */
    public int getCurrentAppBuild() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtil.logError(e);
        }
        return 0;
    }

    /**
     * Returns null both for a missing file and for a read failure; restore treats either as no
     * saved user.
     */
    private String getFileSettings(String key) {
        File path = new File(context.getFilesDir(), key);
        if (path.exists()) {
            try {
                return IOUtil.fileToString(path);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    /**
     * A null value deletes the file; read and write errors are logged, never thrown.
     */
    private void saveFileSettings(String key, String value) {
        File path = new File(context.getFilesDir(), key);
        try {
            if (value == null) {
                path.delete();
            } else {
                IOUtil.stringToFile(value, path);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * With no upload pending, setUserTempAvatar(null) copies the new imageUrl into tempImageUrl
     * and emits it, saving the profile a second time. During an upload, tempImageUrl keeps the
     * local temp URL, so observers keep seeing it.
     */
    public void setUserAvatar(String avatarUrl) {
        if (currentUser != null && currentUser.user != null) {
            currentUser.user.imageUrl = avatarUrl;
            saveCurrentUser();
            if (!uploadingAvatar) {
                setUserTempAvatar(null);
            }
        }
    }

    public void setUserName(String fullName) {
        if (currentUser != null && currentUser.user != null) {
            currentUser.user.fullName = fullName;
            saveCurrentUser();
        }
    }

    /**
     * A non-null URL marks an upload as in progress; null ends it and falls back to the permanent
     * imageUrl. The value is pushed only when someone observes.
     */
    public void setUserTempAvatar(String tempAvatarUrl) {
        if (currentUser != null) {
            if (tempAvatarUrl != null) {
                uploadingAvatar = true;
                currentUser.tempImageUrl = tempAvatarUrl;
            } else {
                uploadingAvatar = false;
                currentUser.tempImageUrl = currentUser.user.imageUrl;
            }
            saveCurrentUser();
            if (avatarSubject.hasObservers()) {
                avatarSubject.onNext(currentUser.tempImageUrl);
            }
        }
    }

    /**
     * Each call starts a new lookup and returns the shared slugSubject. A null response or null
     * data becomes an ApiException on the error path. The slug is set on currentUser but not
     * saved. Once onError has been sent, that subject is replaced by a fresh one for later calls.
     */
    public Observable<String> refreshVanitySlug(){
        UserOperations userOperations = UserOperations.getInstance();
        // With no UserOperations instance no request is sent, and callers just get the current
        // subject.
        if(userOperations != null){
            String apiEndPoint = WebService.getDefaultEndpoint("/v1/user/vanity");
            userOperations.api().lookupVanitySlug(apiEndPoint)
                    .filter(apiResponse -> {
                        // Throwing inside the filter sends the ApiException to the error callback
                        // below.
                        if(apiResponse == null || apiResponse.data == null)
                            throw new ApiException("error response");
                        return true;
                    })
                    .map(new Func1<ApiResponse<VanitySlugResponse>, String>() {
                        @Override
                        public String call(ApiResponse<VanitySlugResponse> vanitySlugResponseApiResponse) {
                            return vanitySlugResponseApiResponse.data.slug();
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if(currentUser != null){
                            currentUser.slug = s;
                        }
                        // A slug that arrives with no subscriber is not pushed, so later
                        // subscribers do not get it from the subject.
                        if(slugSubject.hasObservers()){
                            slugSubject.onNext(s);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // With no observers the error is dropped and the same subject kept;
                        // otherwise the fresh subject is installed before onError, so a subscriber
                        // that reacts by calling again gets a live subject.
                        BehaviorSubject<String> failedSubject = slugSubject;
                        if(failedSubject.hasObservers()){
                            slugSubject = BehaviorSubject.create();
                            failedSubject.onError(throwable);
                        }
                    }
                });
        }

        // asObservable hides the subject, so callers cannot push values into it.
        return slugSubject.asObservable();
    }

    /**
     * Each subscription reads currentUser.tempImageUrl at subscribe time and also follows later
     * avatarSubject pushes. It keeps running until the subscriber unsubscribes, since this class
     * never completes avatarSubject.
     */
    public Observable<String> getCurrentUserAvatar(){
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // merge subscribes to avatarSubject and then emits the current value, which comes
                // first; a null tempImageUrl is emitted as null.
                final Subscription subscription = Observable.merge(avatarSubject.asObservable(),Observable.just(currentUser.tempImageUrl))
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String url) {

                                if(!subscriber.isUnsubscribed()){
                                    subscriber.onNext(url);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if(!subscriber.isUnsubscribed()){
                                    subscriber.onError(throwable);
                                }
                            }
                        });
                // Unsubscribing the outer subscriber also unsubscribes the inner merged
                // subscription.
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
     * Set when a request starts and cleared in the subscriber's terminal callbacks; while it is
     * set, callers get the pending subject and no new request is made.
     */
    private boolean teamsLoading;
    public Completable refreshTeams(){
        // A caller who is not logged in gets an immediate error and no request is made.
        if(!UserOperations.getInstance().loggedIn()){
            return Completable.error(new IllegalStateException("User hasn't logged in"));
        }
        PellevikApi api = UserOperations.getInstance().api();

        String url = WebService.getDefaultEndpoint("/v1/options/teams/attributes");

        // Calls made during a load share the same teamsSubject and finish together.
        if(!teamsLoading){
            teamsLoading = true;
            api.refreshTeams(url, lastModifiedTeamsTime)
                    .filter(apiResponse -> {
                        if(apiResponse == null || apiResponse.data == null)
                            throw new ApiException("Response data is null.");
                        List<SportResponse> sports = apiResponse.data.sports();
                        return sports != null && !sports.isEmpty();
                    })
                    .map(new Func1<ApiResponse<SportsListResponse>, SportsListResponse>() {
                        @Override
                        public SportsListResponse call(ApiResponse<SportsListResponse> apiResponse) {
                            return apiResponse.data;
                        }
                    })
                    .doOnNext(sportsListResponse -> {
                        // The database update returns the new marker, which is kept and saved so
                        // the next refresh sends it.
                        final String lastModifiedTime = getTeamTagDb().updateTeamsData(sportsListResponse);

                        lastModifiedTeamsTime = lastModifiedTime;
                        saveSettings();
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<SportsListResponse>() {
                        @Override
                        public void onCompleted() {
                            // The subject is swapped and the flag cleared before signalling, so a
                            // subscriber that calls refreshTeams on completion starts a new
                            // request.
                            PublishSubject<Void> doneSubject = teamsSubject;
                            teamsSubject = PublishSubject.create();
                            teamsLoading = false;
                            doneSubject.onCompleted();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Same order as onCompleted, so a failure also frees the next call to
                            // start a request.
                            PublishSubject<Void> doneSubject = teamsSubject;
                            teamsSubject = PublishSubject.create();
                            teamsLoading = false;
                            doneSubject.onError(throwable);
                        }

                        // Items are ignored here; the work happens in doOnNext.
                        @Override
                        public void onNext(SportsListResponse sportsListResponse) {

                        }
                    });
        }
        // A finished refresh leaves a new subject behind, so a later call waits for its own
        // refresh.
        return teamsSubject.toCompletable();
    }


    /**
     * Has no in-flight guard: every call issues a request. Completion and errors are reported
     * through a subject created for each call.
     */
    public Completable refreshTags(){
        if(!UserOperations.getInstance().loggedIn()){
            return Completable.error(new IllegalStateException("User hasn't logged in"));
        }
        PellevikApi api = UserOperations.getInstance().api();


        // Created locally, so each caller waits only on its own request.
        final PublishSubject<Void> tagsSubject = PublishSubject.create();
        // Sends the stored tags marker; null until a tags refresh or restore supplies one.
        api.getAllTags(lastModifiedTagsTime)
                .filter(apiResponse -> {
                    // As with teams, null data becomes an error, and an empty tag list completes
                    // without any database write.
                    if(apiResponse == null || apiResponse.data == null)
                        throw new ApiException("Response data is null.");
                    List<TagResponse> tagResponses = apiResponse.data.tags();
                    return tagResponses != null && !tagResponses.isEmpty();
                })
                .map(new Func1<ApiResponse<TagsListResponse>, TagsListResponse>() {
                    @Override
                    public TagsListResponse call(ApiResponse<TagsListResponse> apiResponse) {
                        return apiResponse.data;
                    }
                })
                .doOnNext(tagsListResponse -> {
                    // The returned marker replaces lastModifiedTagsTime and is saved at once.
                    final String lastModifiedTime = getTagDb().updateTagsData(tagsListResponse);

                    lastModifiedTagsTime = lastModifiedTime;
                    saveSettings();
                })
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<TagsListResponse>() {
                    @Override
                    public void onCompleted() {
                        // Completion also covers the case where the filter dropped the response.
                        tagsSubject.onCompleted();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        tagsSubject.onError(throwable);
                    }

                    @Override
                    public void onNext(TagsListResponse tagsListResponse) {

                    }
                });
        // The Completable ends when this call's request completes or fails.
        return tagsSubject.toCompletable();
    }

}
