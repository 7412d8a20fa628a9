/*
 * Robolectric tests that drive the app's main activity through settings, team lists, user
 * suggestions, social account linking and sharing, and then check both the screen and what the
 * stub server holds. Each test starts from cleared social state, signs in against the stub server,
 * and restarts the app so it reads the saved profile and lands on home. Helpers open menus, scroll
 * lists to a row, and poll the main looper with settleUntil, because server answers arrive later.
 * Facebook and Twitter logins are never shown: the test takes the intent the app started for a
 * result and feeds a built result back with receiveResult.
 */
package com.pellevik.android.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.RealTabHost;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.social.SocialManager;
import com.pellevik.android.social.TwitterLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The jobs of settings, social linking and sharing, and find and follow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SettingsSocialJobsTest {

    /**
     * Each test is a new start of the process: no Facebook session, no SocialManager yet. The
     * app was installed with INTERNET, which a device grants at install time (Robolectric not).
     */
    @Before
    public void freshSocialState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // SocialManager keeps a static instance, and a static field can outlive one test, so it is
        // nulled by reflection to make the next access build a fresh one.
        ReflectionHelpers.setStaticField(SocialManager.class, "instance", null);
        // The Facebook SDK's current token is global as well; clearing it means no test starts
        // with an open Facebook session.
        AccessToken.setCurrentAccessToken(null);
    }

    /** SET-PUSH: Menu → Settings shows the server's toggles; switching one is saved there. */
    @Test
    public void SET_PUSH() throws Exception {
        // The value is read from the server before the UI opens, so the test holds whichever way
        // the server starts: the switch must show it and the tap must flip it.
        boolean before = pushSetting("notify_push_new_follower");
        MainActivity activity = signedInHome();
        openMenuItem(activity, R.id.menu_settings);
        Switch followers = (Switch) settingsRow(settingsList(activity), "New followers").findViewById(R.id.toggle);
        assertEquals(before, followers.isChecked());

        followers.performClick();
        // Saving is asynchronous. settleUntil gives up silently after 10 s, so the assert below is
        // what fails if the change never reached the server.
        settleUntil(() -> pushSetting("notify_push_new_follower") != before);
        assertEquals(!before, pushSetting("notify_push_new_follower"));
    }

    /** SET-PAGES: Settings → About → "Terms of Use" opens the page the server names for it. */
    @Test
    public void SET_PAGES() throws Exception {
        MainActivity activity = signedInHome();
        openMenuItem(activity, R.id.menu_settings);
        tapRow(settingsList(activity), "About");
        ListView about = settingsList(activity);
        // In the About list, the fourth row shown (index 3) carries the app's version label.
        assertTrue(AppStart.textsShown(about).get(3).startsWith("Pellevik Version: "));

        tapRow(about, "Terms of Use");
        Fragment page = activity.getFragmentManager().findFragmentByTag("web-settings");
        WebView webView = page.getView().findViewById(R.id.webview);
        // The page address comes from the server, so the WebView gets its URL only after that
        // answer.
        settleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://sportsclub.example/tos.html", shadowOf(webView).getLastLoadedUrl());
        // The navigation bar takes the page's title while the page is open.
        assertTrue(AppStart.textsShown(activity.findViewById(R.id.navbar)).contains("Terms of Use"));
    }

    /**
     * SET-PAGES, turned: About → "Privacy Policy", phone turned before the page's address comes:
     * the app starts again on home.
     */
    @Test
    public void SET_PAGES_rotateBeforeLoad() throws Exception {
        MainActivity activity = signedInHome();
        openMenuItem(activity, R.id.menu_settings);
        tapRow(settingsList(activity), "About");
        ListView about = settingsList(activity);
        View row = settingsRow(about, "Privacy Policy");
        // The row is clicked here rather than through tapRow, because tapRow settles 1500 ms
        // afterward and the address could arrive before the rotation this test needs.
        int position = about.getPositionForView(row);
        about.performItemClick(row, position, about.getItemIdAtPosition(position));
        // "+land" adds the landscape qualifier to the current configuration; recreate() then
        // destroys and rebuilds the activity as a rotation does.
        RuntimeEnvironment.setQualifiers("+land");
        activity.recreate();

        AppStart.settle(3000);
        // The old reference now points at a destroyed activity, so the rebuilt one is fetched
        // through MainActivity.getInstance.
        MainActivity turned = MainActivity.getInstance();
        assertTrue(activity.isDestroyed());
        assertNotNull(turned.getFragmentManager().findFragmentByTag("home"));
        assertNull(turned.getFragmentManager().findFragmentByTag("web-settings"));
    }

    /** SET-SUPPORT-MAIL: Settings → Support → "Contact Support" offers a mail to support. */
    @Test
    public void SET_SUPPORT_MAIL() throws Exception {
        MainActivity activity = signedInHome();
        openMenuItem(activity, R.id.menu_settings);
        tapRow(settingsList(activity), "Support");
        tapRow(settingsList(activity), "Contact Support");

        // A chooser is started rather than the mail intent itself; the mail intent rides inside it
        // as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The message/rfc822 type limits the chooser to apps that send mail.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Pellevik Android App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** TEAMS-MINE: profile edit menu → Teams lists my teams; removing one is confirmed and saved. */
    @Test
    public void TEAMS_MINE() throws Exception {
        MainActivity activity = signedInHome();
        ownProfileEditMenu(activity, R.id.profile_edit_teams);
        // The teams screen is the fragment tagged "allegiances", and its rows sit in the standard
        // list id.
        ListView list = activity.getFragmentManager().findFragmentByTag("allegiances").getView().findViewById(android.R.id.list);
        assertTrue(AppStart.textsShown(list).containsAll(List.of("Harbor City Gulls", "Metro Comets")));

        // Each team row's R.id.button asks to remove that team; the confirmation alert's first
        // button accepts.
        rowShowing(list, "Metro Comets").findViewById(R.id.button).performClick();
        clickDialogButton("Remove Metro Comets from your teams?", R.id.alert_button_1);
        // The row leaves the list only after the server answers, so the test polls for that.
        settleUntil(() -> !AppStart.textsShown(list).contains("Metro Comets"));
        assertFalse(AppStart.textsShown(list).contains("Metro Comets"));
        // The server side is checked by tag id, read back from the allegiances endpoint.
        assertFalse(allegianceTagIds().contains(2001));
    }

    /** TEAMS-ADD: Teams → (+) → search a team and tap it: it is added, here and on the server. */
    @Test
    public void TEAMS_ADD() throws Exception {
        MainActivity activity = signedInHome();
        ownProfileEditMenu(activity, R.id.profile_edit_teams);
        // On the Teams screen, the navigation bar's left button opens the add-team search.
        activity.findViewById(R.id.left_button).performClick();
        AppStart.settle(1500);
        View screen = activity.getFragmentManager().findFragmentByTag("addteam").getView();
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("Otters", false);
        AppStart.settle(1000);
        ListView list = screen.findViewById(android.R.id.list);
        // The search must narrow the list to exactly one team.
        assertEquals(List.of("Lakeside Otters"), AppStart.textsShown(list));

        View row = rowShowing(list, "Lakeside Otters");
        // Position 0 is the only row after the search.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        // The add goes to the server asynchronously; after it lands, the extra 500 ms gives the
        // row time to redraw its button.
        settleUntil(() -> allegianceTagIds().contains(1003));
        AppStart.settle(500);
        assertTrue(allegianceTagIds().contains(1003));
        ImageButton button = rowShowing(list, "Lakeside Otters").findViewById(R.id.button);
        // Robolectric's drawable shadow records the resource a drawable was made from, so the
        // button's state is checked by the resource id of its image.
        assertEquals(R.drawable.teams_following_button, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /** FIND-SUGGESTED: profile CREW → Add my crew: a team's suggestions, and the leaderboard to follow from. */
    @Test
    public void FIND_SUGGESTED() throws Exception {
        MainActivity activity = signedInHome();
        // The slide menu's name item opens my own profile.
        openMenuItem(activity, R.id.profile_name);
        View profile = activity.getFragmentManager().findFragmentByTag("profile").getView();
        profile.findViewById(R.id.add_my_crew).performClick();
        AppStart.settle(1500);
        // crew_recycler holds the suggestion cards. rowShowing only looks at laid-out children, so
        // a card must be on screen to be found.
        ViewGroup suggestions = profile.findViewById(R.id.crew_recycler);

        rowShowing(suggestions, "Harbor City Gulls").performClick();
        AppStart.settle(1000);
        View found = activity.getFragmentManager().findFragmentByTag("find-users").getView();
        TextView label = found.findViewById(R.id.label);
        // The label is filled in only after the server's answer, so the test waits until it has
        // text.
        settleUntil(() -> label.length() > 0);
        assertEquals("Since you liked Harbor City Gulls", label.getText().toString());
        // rowShowing throws if no row has that name, so this line is itself an assertion.
        rowShowing((ViewGroup) found.findViewById(R.id.recycler_view), "Harbor City Gulls");

        activity.onBackPressed();
        AppStart.settle(1500);
        rowShowing(suggestions, "Leaderboard").performClick();
        AppStart.settle(1000);
        found = activity.getFragmentManager().findFragmentByTag("find-users").getView();
        TextView leaderLabel = found.findViewById(R.id.label);
        settleUntil(() -> leaderLabel.length() > 0);
        assertEquals("Top Pellevik Leaderboard", leaderLabel.getText().toString());
        ViewGroup leaders = found.findViewById(R.id.recycler_view);
        // Each leaderboard row's R.id.button follows that user.
        rowShowing(leaders, "Jonas Berg").findViewById(R.id.button).performClick();
        // The row is looked up again on every poll, because the recycler can rebind its rows when
        // the answer comes.
        settleUntil(() -> R.drawable.crew_list_added == shadowOf(((ImageView) rowShowing(leaders, "Jonas Berg")
                .findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
        ImageView button = rowShowing(leaders, "Jonas Berg").findViewById(R.id.button);
        assertEquals(R.drawable.crew_list_added, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The followed ids come back as quoted strings in the JSON, so the check looks for the
        // quoted id in the body.
        assertTrue(get("https://api.example/v1/user/1/followed/ids").contains("\"3\""));
    }

    /**
     * SOC-TW-LINK: Edit Profile → Twitter starts TwitterLoginActivity; its OAuth runs against
     * api.twitter.com, the user authorizes on the page, and the account is linked.
     */
    @Test
    public void SOC_TW_LINK() throws Exception {
        MainActivity activity = signedInHome();
        ownProfileEditMenu(activity, R.id.profile_edit_basics);
        View edit = activity.getFragmentManager().findFragmentByTag("editprofile").getView();
        edit.findViewById(R.id.twitter_link).performClick();
        // getNextStartedActivityForResult takes the next recorded start off the queue, so later
        // calls see only later starts.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TwitterLoginActivity.class.getName(), started.intent.getComponent().getClassName());

        // Robolectric records the start but does not launch the activity, so the test builds it
        // from the same intent; setup() runs it through create, start and resume.
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
        WebView webView = login.findViewById(R.id.webview);
        settleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The shadow WebView loads no pages, so the recorded URL is fetched through the stub
        // server client to read the page's HTML.
        String page = StubServerClient.send("GET", shadowOf(webView).getLastLoadedUrl(), null, null);
        // The regex takes the href of the anchor whose id is "allow", which is the link the user
        // would tap to authorize.
        Matcher allow = Pattern.compile("<a id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, allow.find());
        // The href is HTML-escaped, so "&amp;" is turned back into "&": for example
        // "cb?a=1&amp;b=2" becomes "cb?a=1&b=2", and both query parameters reach the client.
        String callback = allow.group(1).replace("&amp;", "&");
        // The callback goes to the activity's WebViewClient as if the page had navigated there;
        // true means the client handles it instead of the WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
        // The token exchange finishes asynchronously, and the login activity finishes once it has
        // a result.
        settleUntil(login::isFinishing);
        assertEquals(TwitterLoginActivity.LOGIN_SUCCESS, shadowOf(login).getResultCode());

        // The login's result code and intent are delivered to the main activity, as the system
        // would do after the login activity finishes.
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppStart.settle(500);
        assertEquals("Connected", ((TextView) edit.findViewById(R.id.twitter_hint)).getText().toString());
        // The server's user record must now carry the twitter flag.
        assertTrue(new JSONObject(get("https://api.example/v1/user/1")).getJSONObject("payload").getBoolean("twitter"));
    }

    /**
     * SOC-FB-LINK: Edit Profile → Facebook hands off to the SDK's login screen asking to publish;
     * the token it gives back is linked to the account.
     */
    @Test
    public void SOC_FB_LINK() throws Exception {
        MainActivity activity = signedInHome();
        ownProfileEditMenu(activity, R.id.profile_edit_basics);
        View edit = activity.getFragmentManager().findFragmentByTag("editprofile").getView();
        edit.findViewById(R.id.facebook_link).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The Facebook SDK puts its login request in a bundle extra. The request's class is not
        // public, so its permissions are read by reflection.
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        assertTrue(ReflectionHelpers.<Set<String>>callInstanceMethod(request, "getPermissions").contains("publish_actions"));

        // The answer is built from that same request, so the SDK's login handling takes it as the
        // reply to its own request.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, facebookAnswer(request, "fb-token-1"));
        settleUntil(() -> "Connected".contentEquals(((TextView) edit.findViewById(R.id.facebook_hint)).getText()));
        assertEquals("Connected", ((TextView) edit.findViewById(R.id.facebook_hint)).getText().toString());
        assertTrue(new JSONObject(get("https://api.example/v1/user/1")).getJSONObject("payload").getBoolean("facebook"));
    }

    /** SOC-TW-LINK, failures: leaving Twitter's pages fails with the default message; back cancels. */
    @Test
    public void SOC_TW_LINK_failures() throws Exception {
        // A second account is used here, with its own saved profile.
        signIn("maya@pellevik.example", "password2");
        MainActivity activity = restart();
        ownProfileEditMenu(activity, R.id.profile_edit_basics);
        View edit = activity.getFragmentManager().findFragmentByTag("editprofile").getView();
        edit.findViewById(R.id.twitter_link).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
        WebView webView = login.findViewById(R.id.webview);
        settleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // A URL outside Twitter's pages is handled by the client and ends the login as a failure.
        // The result is already set when this call returns, so the next line asserts without
        // settling.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://sportsclub.example/"));
        assertEquals(TwitterLoginActivity.LOGIN_FAIL, shadowOf(login).getResultCode());
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppStart.settle(500);
        // The alert's text comes from the app's default Twitter error string.
        clickDialogButton(activity.getString(R.string.twitter_error_default), R.id.alert_button_1);

        // A second attempt: the earlier start was taken off the queue, so this call gets the new
        // one.
        edit.findViewById(R.id.twitter_link).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        login = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
        login.onBackPressed();
        // Back on the login screen ends it as canceled, and the hint below shows that neither
        // attempt linked the account.
        assertEquals(TwitterLoginActivity.LOGIN_CANCELED, shadowOf(login).getResultCode());
        assertEquals("Connect Twitter", ((TextView) edit.findViewById(R.id.twitter_hint)).getText().toString());
    }

    /** SOC-FB-LINK, failure: a Facebook account linked to someone else is refused and signed out. */
    @Test
    public void SOC_FB_LINK_alreadyLinked() throws Exception {
        // The other account signs in directly against the stub server, and its client token is
        // used to link the shared Facebook token to that account first.
        String maya = StubServerClient.signIn("maya@pellevik.example", "password2").getString("client_token");
        StubServerClient.send("PUT", "https://api.example/v2/settings/facebook", "{\"token\":\"fb-shared\"}", maya);
        // The app's user is a different account, which then tries to link the same Facebook token.
        signIn("jonas@pellevik.example", "password3");
        MainActivity activity = restart();
        ownProfileEditMenu(activity, R.id.profile_edit_basics);
        View edit = activity.getFragmentManager().findFragmentByTag("editprofile").getView();
        edit.findViewById(R.id.facebook_link).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Object request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");

        // The returned token is the one already linked elsewhere, so the server refuses it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, facebookAnswer(request, "fb-shared"));
        clickDialogButton("Sorry, this Facebook account is already linked to another Pellevik user.", R.id.alert_button_1);
        // On that refusal the app ends the Facebook session, so the SDK holds no current token.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("Connect Facebook", ((TextView) edit.findViewById(R.id.facebook_hint)).getText().toString());
    }

    /** SOC-SHARE: a feed post's share menu hands its link to Facebook's share screen and to a tweet. */
    @Test
    public void SOC_SHARE() throws Exception {
        // Without an app that handles https views, the tweet link would have nowhere to go.
        installBrowser();
        MainActivity activity = signedInHome();
        // cellOf scrolls the feed to the post and returns its whole cell, so that the cell's share
        // button can be found.
        View share = cellOf(activity, "Comets vs Hawks tonight. Who's watching?").findViewById(R.id.post_action_share_button);

        shareMenuItem(share, R.id.facebook);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The Facebook share screen gets the post's link inside the SDK's method-args bundle,
        // under "params".
        assertEquals("https://sportsclub.example/post/6", facebook
                .getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params").getString("link"));

        shareMenuItem(share, R.id.twitter);
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet is a view intent for a twitter.com URL, with the tweet's text in its "text"
        // query parameter.
        assertEquals("twitter.com", tweet.getData().getHost());
        assertEquals("Comets vs Hawks tonight. Who's watching?\nJust saw this on @SampleFeed: https://sportsclub.example/post/6",
                tweet.getData().getQueryParameter("text"));
    }

    /**
     * SOC-CROSSPOST-ERR: Twitter and Facebook were linked on an earlier run and the links are gone
     * on the server. A post that was to go to Twitter drops the Twitter link (the next toggle
     * asks to sign in again); one that was to go to Facebook ends the Facebook session.
     */
    @Test
    public void SOC_CROSSPOST_ERR() throws Exception {
        signIn("jonas@pellevik.example", "password3");
        // The saved user is marked as linked to both services and saved, so the restart below
        // reads those flags.
        AppSettings.getInstance().currentUser.hasTwitterAuth = true;
        AppSettings.getInstance().currentUser.hasFacebookAuth = true;
        AppSettings.getInstance().saveCurrentUser();
        // A Facebook token is put in place as if it came from an earlier session, with the publish
        // permission a crosspost needs.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-jonas", FacebookSdk.getApplicationId(), "fb-user-jonas",
                List.of("publish_actions"), null, null, AccessTokenSource.WEB_VIEW, null, null, null));
        MainActivity activity = restart();

        View compose = openCompose(activity, "Twitter, are you there?");
        // Because the saved flag says Twitter is linked, the toggle turns on without a login.
        compose.findViewById(R.id.twitter).performClick();
        assertTrue(compose.findViewById(R.id.twitter).isSelected());
        // The navigation bar's right button sends the post.
        activity.findViewById(R.id.right_button).performClick();
        // The server refuses the crosspost, and the app clears the saved Twitter flag.
        settleUntil(() -> !AppSettings.getInstance().currentUser.hasTwitterAuth);
        assertFalse(AppSettings.getInstance().currentUser.hasTwitterAuth);

        compose = openCompose(activity, "Facebook, are you there?");
        // With the flag now cleared, the Twitter toggle starts a login instead of turning on.
        // Taking that start off the queue also keeps it out of later checks.
        compose.findViewById(R.id.twitter).performClick();
        assertEquals(TwitterLoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        compose.findViewById(R.id.facebook).performClick();
        assertTrue(compose.findViewById(R.id.facebook).isSelected());
        activity.findViewById(R.id.right_button).performClick();
        // A refused Facebook crosspost ends the Facebook session, so the SDK's current token
        // becomes null.
        settleUntil(() -> AccessToken.getCurrentAccessToken() == null);
        assertNull(AccessToken.getCurrentAccessToken());
    }

    // ---- helpers ----

    /** Signed in on an earlier run (as StartJobsTest.HOME_LAUNCH): the start lands on home. */
    private static MainActivity signedInHome() throws Exception {
        // The default test account, signed in and restarted onto home.
        signIn("test@pellevik.example", "password1");
        return restart();
    }

    /** A sign-in on an earlier run; the profile it saved is there at the next start. */
    private static void signIn(String email, String password) throws Exception {
        // The app is launched first so that AppSettings exists. The stub server's sign-in answer
        // is then handed to handleLogin, which saves the profile.
        AppStart.launch();
        AppStart.settle(500);
        AppSettings.getInstance().handleLogin(StubServerClient.signIn(email, password));
    }

    /** The next start of the app, which reads the saved profile and lands on home. */
    private static MainActivity restart() throws Exception {
        // Nulling the AppSettings singleton and calling init again makes the next start read the
        // saved profile fresh, as a new process would.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        MainActivity activity = (MainActivity) AppStart.launch();
        // Home needs about this long to load its first answers.
        AppStart.settle(3000);
        return activity;
    }

    // The About and Support screens appear under the same "settings" tag, so this returns
    // whichever settings list is showing at the moment.
    private static ListView settingsList(MainActivity activity) {
        return activity.getFragmentManager().findFragmentByTag("settings").getView().findViewById(android.R.id.list);
    }

    /** Menu → my name opens my profile; its edit button's popup, then the item. */
    private static void ownProfileEditMenu(MainActivity activity, int item) throws Exception {
        openMenuItem(activity, R.id.profile_name);
        AppStart.settle(1500);
        // On my own profile this button opens the edit popup instead of following.
        activity.getFragmentManager().findFragmentByTag("profile").getView()
                .findViewById(R.id.profile_follow_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric draws no popup items to click, so the item's listener is called directly
        // with the item found by id.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppStart.settle(2000);
    }

    /** The row of a list or recycler whose R.id.name shows that name. */
    private static View rowShowing(ViewGroup list, String name) {
        // Only the laid-out children are searched, so a row scrolled off screen is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the characters of any CharSequence, styled text included.
            if (name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists every text shown, to make a missing row easy to tell apart
        // from a renamed one.
        throw new AssertionError("no row " + name + " in " + AppStart.textsShown(list));
    }

    /**
     * What the Facebook SDK's login screen gives back to the activity that started it: a token
     * with the asked permissions, as its LoginFragment puts it (SDK classes of its own package).
     */
    private static Intent facebookAnswer(Object request, String token) throws Exception {
        // The token carries the permissions the request asked for, so the SDK sees them granted.
        // The user id is the token with "fb-" in front: "fb-token-1" becomes "fb-fb-token-1".
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-" + token,
                ReflectionHelpers.<Set<String>>callInstanceMethod(request, "getPermissions"), null, null,
                AccessTokenSource.WEB_VIEW, null, null, null);
        // LoginClient.Result is not public in the SDK, so its createTokenResult is reached by
        // reflection with the request and the token.
        Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"),
                "createTokenResult", ClassParameter.from(request.getClass(), request),
                ClassParameter.from(AccessToken.class, accessToken));
        // The SDK reads its login result from this extra key when the result comes back.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
    }

    /** Runs the main looper until the condition holds (at most 10 s): answers take their time. */
    private static void settleUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 100 ms settle, so a condition that is already true
        // costs no wait. After 100 rounds (10 s) the loop ends without an error, and callers
        // assert the condition themselves. Example: if it turns true after the third settle, the
        // loop ends with waited at 300.
        for (int waited = 0; waited < 10000 && !condition.call(); waited += 100) {
            AppStart.settle(100);
        }
    }

    /** Home's "what's on your mind" opens Compose; the message is typed in. */
    private static View openCompose(MainActivity activity, String message) throws Exception {
        // Home's "what's on your mind" prompt opens the compose screen, tagged "compose".
        activity.getFragmentManager().findFragmentByTag("home").getView().findViewById(R.id.what_is_on_your_mind).performClick();
        AppStart.settle(1500);
        View compose = activity.getFragmentManager().findFragmentByTag("compose").getView();
        ((EditText) compose.findViewById(R.id.compose)).setText(message);
        return compose;
    }

    /** A web browser on the device, which MainActivity.startActivity wants for a link. */
    private static void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /** The feed cell that shows that text, scrolled to as a user does. */
    private static View cellOf(MainActivity activity, String text) {
        View home = activity.getFragmentManager().findFragmentByTag("home").getView();
        ListView feed = home.findViewById(android.R.id.list);
        View view = viewWithText(feed, text);
        // The feed scrolls by half its height up to 30 times. Idling the looper 50 ms after each
        // scroll lets the list lay out its new rows before the next search.
        for (int tries = 0; view == null && tries < 30; tries++) {
            feed.scrollListBy(feed.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view = viewWithText(feed, text);
        }
        // The match is the text view itself, so the helper climbs through its parents to the first
        // view that holds a share button, which is the cell.
        while (view != null && view.findViewById(R.id.post_action_share_button) == null) {
            view = (View) view.getParent();
        }
        assertNotNull("no cell " + text, view);
        return view;
    }

    // Depth-first search that returns the first view in child order whose text equals the given
    // text, or null.
    private static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The share button's menu, then the item. */
    private static void shareMenuItem(View shareButton, int item) throws Exception {
        // The share button opens a popup, and its item's listener is called directly, as in
        // ownProfileEditMenu.
        shareButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppStart.settle(1500);
    }

    /** Waits for the alert that shows that message and clicks one of its buttons. */
    private static void clickDialogButton(String message, int button) throws Exception {
        // A lambda cannot assign a local variable, so the found dialog is kept in a one-element
        // array. If several showing dialogs match, the last one wins.
        Dialog[] alert = new Dialog[1];
        settleUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // An alert is matched by the texts shown anywhere in its window.
                if (dialog.isShowing() && AppStart.textsShown(dialog.getWindow().getDecorView()).contains(message)) {
                    alert[0] = dialog;
                }
            }
            return alert[0] != null;
        });
        assertNotNull("no alert " + message, alert[0]);
        // The button ids are those of the app's alert layout, so R.id.alert_button_1 is found
        // inside the dialog.
        alert[0].findViewById(button).performClick();
    }

    /** One of my push settings, as the server holds it. */
    private static boolean pushSetting(String key) throws Exception {
        // A separate sign-in gives a token of its own, so the check does not depend on whether the
        // app is signed in.
        String token = StubServerClient.signIn("test@pellevik.example", "password1").getString("client_token");
        return new JSONObject(StubServerClient.send("GET", "https://api.example/v1/user/1/settings", null, token))
                .getJSONObject("payload").getBoolean(key);
    }

    /** The tag ids of my teams, as the server holds them. */
    private static List<Integer> allegianceTagIds() throws Exception {
        // The v2 allegiances answer holds one entry per team, each with its tag_id.
        JSONArray list = new JSONObject(get("https://api.example/v2/user/1/allegiances/"))
                .getJSONObject("payload").getJSONArray("allegiances");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(list.getJSONObject(i).getInt("tag_id"));
        }
        return ids;
    }

    /** The nav bar's menu button, then the menu item. */
    private static void openMenuItem(MainActivity activity, int item) throws Exception {
        // The left button opens the slide menu; its items live in layout_left_menu.
        activity.findViewById(R.id.left_button).performClick();
        AppStart.settle(500);
        activity.findViewById(R.id.layout_left_menu).findViewById(item).performClick();
        AppStart.settle(1500);
    }

    /** Scrolls the list until the row of that title shows, as a user's drag does, and gives it. */
    private static View settingsRow(ListView list, String name) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by String.valueOf of the adapter item, so an item must turn into
            // exactly the row's title.
            if (name.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The list scrolls a third of its height toward the row, up to 20 times, until the
                // position is between the first and last visible ones.
                for (int tries = 0; tries < 20 && (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()); tries++) {
                    list.scrollListBy(i < list.getFirstVisiblePosition() ? -list.getHeight() / 3 : list.getHeight() / 3);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
                // The child index is the adapter position minus the first visible position: row 12
                // with row 9 first on screen is child 3.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row of that title. */
    private static void tapRow(ListView list, String name) throws Exception {
        View row = settingsRow(list, name);
        // The position is read back from the row's view, so the click reports the row that is
        // actually on screen.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppStart.settle(1500);
    }

    /** A GET on the server as the signed-in user. */
    private static String get(String url) throws Exception {
        // The token is the one saved for the app's current user, so the answer reflects whoever
        // the last restart signed in.
        return StubServerClient.send("GET", url, null, AppSettings.getInstance().currentUser.accessToken);
    }
}
