/*
 * Robolectric tests that drive MainActivity through launches, lifecycle changes, pushes and taps,
 * checking both what the screens show and what the backend at API holds afterwards. Each test
 * starts from newProcess, which clears the static singletons, and usually from signedInStart,
 * which saves a signed-in profile and then launches. The test then acts on views, links or the
 * messaging service and waits with settle or AppStart.settle so that network replies reach the
 * main thread. The checks read views, dialogs, shadows and the server through call(). Tests that
 * change server data undo it in a finally block or with FreshServer.reset so that later tests see
 * the seeded rows.
 */
package com.pellevik.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.FreshServer;
import com.pellevik.android.MainActivity;
import com.pellevik.android.PlayServicesTokens;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.feed.ArticleWebViewFragment;
import com.pellevik.android.feed.NewsFeedDetailFragment;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.feed.TeamFeedFragment;
import com.pellevik.android.notifications.FCFirebaseMessagingService;
import com.pellevik.android.notifications.NotificationManager;
import com.pellevik.android.notifications.NotificationsFragment;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.pubnub.PNService;
import com.pellevik.android.settings.SettingsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Subscription;

/**
 * The app-level jobs (background work, push, deep links) and the navigation shell: bar, back key,
 * slide menu, search, and the notifications screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Base for every direct backend request made through call(). User id 1 in the paths is the
     * account signed in by testToken, id 2 is the one used by followedAgainByMaya, and id 3 is the
     * person found by the "jonas" search.
     */
    private static final String API = "https://api.example";

    /**
     * Replaced in each newProcess. The helpers use it for the package manager, the notification
     * service and as the context given to AppSettings.
     */
    private Application app;

    /**
     * Each test is a new start of the process: the one-per-process objects that the earlier test
     * left behind (activity, push-count manager, PubNub client) are dropped.
     */
    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // The statics are cleared here because Robolectric keeps them between tests in one JVM, so
        // a leftover activity or flag would change the next launch.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "context", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "initPubNub", false);
        // The counter is reset through the old instance before the static field is cleared, so no
        // unread count carries over into the next test's badges.
        NotificationManager.getInstance().reset();
        NotificationManager.instance = null;
        // The old PubNub client is ended before its static reference is dropped, so its channel
        // subscription does not go on running beside the client that the next start sets up.
        PNService.getInstance().destroy();
        ReflectionHelpers.setStaticField(PNService.class, "instance", null);
    }

    // ---- background jobs ----

    /** BG-SESSION-END: a pause that lasts over 500 ms ends the analytics session; a short one not. */
    @Test
    public void BG_SESSION_END() throws Exception {
        ActivityController<MainActivity> main = start();
        // Pausing and resuming at once gives a pause far shorter than 500 ms. After 1000 ms of
        // settling, no end-of-session line has been logged.
        main.pause().resume();
        AppStart.settle(1000);
        assertEquals(0, sessionEnds());

        // This time the pause is left open, so the 1000 ms of settling pass the threshold and
        // exactly one "Session" line appears under the Analytics tag.
        main.pause();
        AppStart.settle(1000);
        assertEquals(1, sessionEnds());
    }

    /** BG-FEATURED: the featured message fetched at the start is shown when the feed comes back. */
    @Test
    public void BG_FEATURED() throws Exception {
        ActivityController<MainActivity> main = signedInStart();
        // The message is already held in AppSettings right after the start, before the feed is
        // brought back.
        assertEquals("The season is here", AppSettings.getInstance().featuredMessage.title);

        // A full trip to the background and back. The featured message is expected in the newest
        // dialog once the feed is shown again.
        main.pause().stop().restart().start().resume();
        AppStart.settle(500);
        List<String> texts = textsShown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("The season is here"));
        assertTrue(texts.contains("Follow your teams and join the talk."));
        // Showing the message records its id on the current user, so the same message is not
        // offered again.
        assertEquals("1", AppSettings.getInstance().currentUser.lastFeaturedMessageId);
    }

    /**
     * BG-NOTIF, on a phone with Google Play services: the start registers the push token that Play
     * services issued this install, and the count of unread notifications is polled and badges the
     * bar and the menu.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void BG_NOTIF() throws Exception {
        // Makes sure at least one unread notification exists. The count is read from the server
        // before the start, so the badge can be compared with the server's own figure.
        followedAgainByMaya();
        String unread = String.valueOf(unreadCount());

        MainActivity activity = signedInStart().get();
        // The push-token subscription must still be live after the start, so tokens issued later
        // are still delivered (see PUSH_TOKEN).
        Subscription token = ReflectionHelpers.getField(NotificationManager.getInstance(), "tokenSubscription");
        assertFalse(token.isUnsubscribed());
        JSONObject device = thisDevice();
        // The device entry for this install's uuid carries the token that Play services reports,
        // and is typed as android.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.getString("push_token"));
        assertEquals("android", device.getString("type"));
        TextView navBadge = activity.getNavBar().findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, navBadge.getVisibility());
        assertEquals(unread, navBadge.getText().toString());
        View bar = activity.findViewById(R.id.navigation_bar_background);
        // Centre of the badge, in its parent's coordinates. The check reads that point from the
        // bar's drawing and from the badge's own drawing, where it is at (width/2, height/2). For
        // example, left 300 and width 40 give x = 320 in the bar and 20 in the badge. Equal pixels
        // mean the badge is drawn on top and nothing in the bar covers it.
        int x = navBadge.getLeft() + navBadge.getWidth() / 2, y = navBadge.getTop() + navBadge.getHeight() / 2;
        assertEquals(drawn(navBadge).getPixel(x - navBadge.getLeft(), y - navBadge.getTop()), drawn(bar).getPixel(x, y));
        TextView menuBadge = activity.findViewById(R.id.layout_left_menu).findViewById(R.id.notification_count);
        assertEquals(unread, menuBadge.getText().toString());
    }

    /** BG-NOTIF, over 99 unread: the badges show "99+", the bar's on one line inside its box. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void BG_NOTIF_over_99() throws Exception {
        // Each follow-again adds one unread notification, so the loop stops at the first count
        // above 99, for example at 100.
        while (unreadCount() <= 99) {
            followedAgainByMaya();
        }
        MainActivity activity = signedInStart().get();
        TextView navBadge = activity.getNavBar().findViewById(R.id.notification_count);
        assertEquals("99+", navBadge.getText().toString());
        // The "99+" text must fit as one line no wider than the badge view, so the three
        // characters are neither wrapped nor cut.
        assertEquals(1, navBadge.getLayout().getLineCount());
        assertTrue(navBadge.getLayout().getLineWidth(0) <= navBadge.getWidth());
        TextView menuBadge = activity.findViewById(R.id.layout_left_menu).findViewById(R.id.notification_count);
        assertEquals("99+", menuBadge.getText().toString());
        FreshServer.reset(); // the other tests' lists hold the seed's rows
    }

    /** PUSH-TOKEN: a token that Play services issues while the app runs replaces this device's. */
    @Test
    public void PUSH_TOKEN() throws Exception {
        signedInStart();
        String first = thisDevice().getString("push_token");
        // Play services hands the app a new token while it runs. The 2000 ms give the app time to
        // send it to the server.
        PlayServicesTokens.issueNewToken(RuntimeEnvironment.getApplication());
        AppStart.settle(2000);
        String now = thisDevice().getString("push_token");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), now);
        // The device's entry has been updated in place, so it no longer holds the first token.
        assertFalse(first.equals(now));
    }

    /**
     * PUSH-RECEIVE: a push makes the app fetch the latest notification and post it; one new item
     * links to its user, more link to the list. The tap opens the app there (DEEPLINK).
     */
    @Test
    public void PUSH_RECEIVE() throws Exception {
        // Marks everything viewed, so after the next follow-again exactly one item is unread and
        // the singular title is used.
        call("PUT", API + "/v1/user/1/notifications?viewed=TRUE", testToken());
        followedAgainByMaya();
        ActivityController<MainActivity> main = signedInStart();

        receivePush(new Bundle());
        // The app fetched the newest unread item itself. The push bundle carries no text of its
        // own.
        Notification shown = postedNotification();
        assertEquals("1 New Notification", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Maya Lindqvist started following you.", shown.extras.getString(Notification.EXTRA_TEXT));
        TextView navBadge = main.get().getNavBar().findViewById(R.id.notification_count);
        assertEquals("1", navBadge.getText().toString());

        // With one new item, the tap opens the profile of the user who followed.
        tap(main, shown);
        assertTrue(main.get().getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);
        assertTrue(textsShown(main.get()).contains("Maya Lindqvist"));

        // A second unread item changes both the title (plural) and the tap's target, which becomes
        // the notifications list.
        followedAgainByMaya();
        receivePush(new Bundle());
        shown = postedNotification();
        assertEquals("2 New Notifications", shown.extras.getString(Notification.EXTRA_TITLE));
        tap(main, shown);
        assertTrue(main.get().getFragmentManager().findFragmentByTag("notifications") instanceof NotificationsFragment);
    }

    /** CHAT-OPEN: the tap on a chat push, with the app closed, starts it and opens the chat. */
    @Test
    public void CHAT_OPEN() throws Exception {
        followedAgainByMaya();
        // A signed-in profile is saved but no activity is started, so the app is closed when the
        // push arrives.
        saveSignedInUser();
        Bundle data = new Bundle();
        // The chat fields travel as a JSON string under extra_data. peer_user_id and username end
        // up as the userId and userName extras of the chat screen.
        data.putString("extra_data", "{\"type\":\"new_private_chat\",\"username\":\"Maya Lindqvist\",\"peer_user_id\":\"2\"}");
        receivePush(data);
        // The pending intent behind the notification is unwrapped, and the app is then launched
        // from it as the system would do on a tap.
        Intent tap = shadowOf(postedNotification().contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("userId"));
        assertEquals("Maya Lindqvist", chat.getStringExtra("userName"));
    }

    /**
     * BG-CHAT-SUB: the start subscribes the user's private chat channel; it is left while the app
     * is in the background and joined again when it comes back.
     */
    @Test
    public void BG_CHAT_SUB() throws Exception {
        ActivityController<MainActivity> main = signedInStart();
        PNService pubnub = PNService.getInstance();
        assertTrue(pubnub.isInit());
        // This uuid is the one in the channel name that publishChat posts to, chat_user_pn-1.
        assertEquals("pn-1", pubnub.getMuUUID());
        // A copy-on-write list is used because the listener may be called off the test thread
        // while the test reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        pubnub.addPNServiceListener(message -> heard.add(message.getAsJsonObject().get("text").getAsString()));

        publishChat("first");
        AppStart.settle(3000);
        assertEquals(List.of("first"), heard);

        // After stop, the 1500 ms let the channel be left before the next message is published, so
        // "while away" is neither delivered nor replayed later.
        main.pause().stop();
        AppStart.settle(1500);
        publishChat("while away");
        AppStart.settle(2000);
        assertEquals(List.of("first"), heard);

        // Coming back joins the channel again. Only messages published after that, here "back",
        // reach the listener.
        main.restart().start().resume();
        AppStart.settle(2000);
        publishChat("back");
        AppStart.settle(3000);
        assertEquals(List.of("first", "back"), heard);
    }

    /**
     * DEEPLINK: a pellevik:// or fancreddev:// link opens its post or profile; one that comes
     * while signed out waits until the user has signed in.
     */
    @Test
    public void DEEPLINK() throws Exception {
        // Launched from the link with no saved user (newProcess cleared it), so the app opens on
        // its sign-in cover instead of the post.
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, link("pellevik://post/4")).setup();
        MainActivity activity = main.get();
        settle(1000);
        // The link is held in AppSettings until sign-in finishes.
        assertEquals("pellevik://post/4", String.valueOf(AppSettings.getInstance().deepLink));
        Fragment cover = activity.getFragmentManager().findFragmentByTag("register");
        // The cover's sign-in button opens the email form that is filled in next.
        cover.getView().findViewById(R.id.signin).performClick();
        settle(500);
        View signIn = activity.findViewById(R.id.form);
        ((TextView) signIn.findViewById(R.id.email)).setText("test@pellevik.example");
        ((TextView) signIn.findViewById(R.id.password)).setText("password1");
        signIn.findViewById(R.id.signin_email).performClick();
        // Signing in with the account behind testToken opens the held link's post.
        settle(4000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("post-detail") instanceof NewsFeedDetailFragment);
        assertTrue(textsShown(activity).contains("Ready for the season with @Maya."));

        // Later links reach the running activity through onNewIntent. The second scheme is handled
        // like the first and opens user 3's profile.
        main.newIntent(link("fancreddev://user/3"));
        settle(3000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);
        assertTrue(textsShown(activity).contains("Jonas Berg"));

        main.newIntent(link("pellevik://notifications"));
        settle(3000);
        // The notifications link leaves one entry on the back stack, not one added on top of the
        // two screens opened before.
        assertEquals(1, activity.getBackStackSize());
        assertTrue(activity.getFragmentManager().findFragmentByTag("notifications") instanceof NotificationsFragment);
    }

    /** INAPP-LINK: a web link in a post opens in the app's own article view, not the browser. */
    @Test
    public void INAPP_LINK() throws Exception {
        // A post with a web link is created as the second user so that it shows in the test user's
        // feed. The finally block deletes it so later tests' feeds are unchanged.
        String maya = token("maya@pellevik.example", "password2");
        String id = call("POST", API + "/v1/post", maya,
                "{\"message\":\"Tickets are out: https://sportsclub.example/tickets\",\"tags\":[1001]}")
                .getJSONObject("payload").getString("id");
        try {
            inAppLink();
        } finally {
            call("DELETE", API + "/v1/post/" + id, maya);
        }
    }

    private void inAppLink() throws Exception {
        MainActivity activity = signedInStart().get();
        TextView post = (TextView) viewWithText(activity.getWindow().getDecorView(),
                "Tickets are out: https://sportsclub.example/tickets");
        // The post's text is expected to carry exactly one URLSpan, and clicking it stands for a
        // tap on the link.
        URLSpan[] links = ((Spanned) post.getText()).getSpans(0, post.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(post);
        settle(1000);
        // No activity was started, so no browser was asked to open the link. The URL opened in the
        // "web" fragment instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Fragment article = activity.getFragmentManager().findFragmentByTag("web");
        assertTrue(article instanceof ArticleWebViewFragment);
        assertEquals("https://sportsclub.example/tickets", ((ArticleWebViewFragment) article).getUrl());
    }

    /**
     * SHELL-NAV: the bar follows the top screen (search on home, title and buttons elsewhere); the
     * back key closes the menu, then the search, then goes back, then home, then leaves the app.
     */
    @Test
    public void SHELL_NAV() throws Exception {
        // A launcher activity answering the HOME category is registered, so the final back press
        // on home has a home screen to go to. The test checks that by the category of the intent
        // started.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);
        MainActivity activity = signedInStart().get();
        NavigationBar bar = activity.getNavBar();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.search_view).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.title).getVisibility());

        bar.findViewById(R.id.left_button).performClick();
        settle(500);
        assertTrue(menu(activity).isOpened());
        activity.onBackPressed();
        settle(500);
        assertFalse(menu(activity).isOpened());

        // Back closes things in order: first the menu, then the search, which also swaps the right
        // button's "Done" back.
        openSearch(bar);
        assertTrue(bar.isSearching);
        assertEquals("Done", ((TextView) bar.findViewById(R.id.right_button)).getText().toString());
        activity.onBackPressed();
        assertFalse(bar.isSearching);

        bar.findViewById(R.id.left_button).performClick();
        settle(500);
        activity.findViewById(R.id.menu_notifications).performClick();
        settle(2000);
        assertEquals("NOTIFICATIONS", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals("CLEAR", ((TextView) bar.findViewById(R.id.right_button)).getText().toString());
        // From the notifications list a row opens that user's profile. The bar's left button there
        // goes back to the list.
        rowOf(viewWithText(activity.getWindow().getDecorView(), "Maya Lindqvist started following you.")).performClick();
        settle(2000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);

        bar.findViewById(R.id.left_button).performClick();
        settle(1000);
        assertEquals("NOTIFICATIONS", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        activity.onBackPressed();
        settle(2000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("home") instanceof NewsFeedFragment);
        assertEquals(View.VISIBLE, bar.findViewById(R.id.search_view).getVisibility());
        // Back on the home feed with nothing else open leaves the app by starting the HOME intent.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** MENU: the nav-bar button opens the menu with the user's name; its items open their screens. */
    @Test
    public void MENU() throws Exception {
        MainActivity activity = signedInStart().get();
        activity.getNavBar().findViewById(R.id.left_button).performClick();
        settle(1000);
        assertTrue(menu(activity).isOpened());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_left_menu).getVisibility());
        assertEquals("Test Fan", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());

        activity.findViewById(R.id.menu_settings).performClick();
        settle(2000);
        // Choosing a menu item also closes the menu.
        assertFalse(menu(activity).isOpened());
        assertTrue(activity.getFragmentManager().findFragmentByTag("settings") instanceof SettingsFragment);

        // showMenu opens the menu directly, without the bar button.
        activity.showMenu();
        settle(500);
        activity.findViewById(R.id.profile_name).performClick();
        settle(3000);
        ProfileFragment profile = (ProfileFragment) activity.getFragmentManager().findFragmentByTag("profile");
        // The name in the menu opens the signed-in user's own profile.
        assertTrue(profile.isOwnProfile());

        activity.showMenu();
        settle(500);
        activity.findViewById(R.id.menu_home).performClick();
        settle(2000);
        // Home from the menu clears the back stack down to its one entry.
        assertEquals(1, activity.getBackStackSize());
        assertTrue(activity.getFragmentManager().findFragmentByTag("home") instanceof NewsFeedFragment);
    }

    /**
     * SEARCH-TAGS: the search on home lists my teams and suggestions; typing filters the teams;
     * a team opens its feed.
     */
    @Test
    public void SEARCH_TAGS() throws Exception {
        MainActivity activity = signedInStart().get();
        NavigationBar bar = activity.getNavBar();
        openSearch(bar);
        List<String> texts = textsShown(bar);
        assertTrue(texts.toString(), texts.containsAll(List.of("My Tags", "Harbor City Gulls", "Metro Comets", "Suggestions")));

        // The typed text filters the user's teams, so a team that does not match disappears from
        // the list.
        type(bar, "hawk");
        assertTrue(textsShown(bar).contains("Valley Hawks"));
        assertFalse(textsShown(bar).contains("Metro Comets"));
        rowOf(viewWithText(bar, "Valley Hawks")).performClick();
        settle(3000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("team-feed") instanceof TeamFeedFragment);
        // Choosing a team ends the search as well as opening the team feed.
        assertFalse(bar.isSearching);
    }

    /**
     * SEARCH-PEOPLE: people found by name can be followed and unfollowed from the list; a person
     * opened from it is listed under Recent.
     */
    @Test
    public void SEARCH_PEOPLE() throws Exception {
        // The test user first unfollows user 3, so the row starts with the add icon.
        call("DELETE", API + "/v1/user/1/followed/3", testToken());
        MainActivity activity = signedInStart().get();
        NavigationBar bar = activity.getNavBar();
        openSearch(bar);
        ((RadioButton) bar.findViewById(R.id.tab_people)).performClick();
        settle(1000);
        type(bar, "jonas");
        View row = rowOf(viewWithText(bar, "Jonas Berg"));
        // The row's button image is compared by the drawable resource it was made from (see
        // buttonImage).
        assertEquals(R.drawable.crew_list_add, buttonImage(row));

        row.findViewById(R.id.button).performClick();
        settle(2000);
        assertTrue(followedIds().contains("3"));
        // The row is looked up again after the tap, as the list may have bound a new view for it.
        row = rowOf(viewWithText(bar, "Jonas Berg"));
        assertEquals(R.drawable.crew_list_added, buttonImage(row));
        row.findViewById(R.id.button).performClick();
        settle(2000);
        assertFalse(followedIds().contains("3"));

        rowOf(viewWithText(bar, "Jonas Berg")).performClick();
        settle(3000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);
        activity.onBackPressed();
        settle(2000);
        openSearch(bar);
        // An empty query shows the Recent section, which now holds the profile opened from the
        // results.
        type(bar, "");
        assertTrue(textsShown(bar).containsAll(List.of("Recent", "Jonas Berg")));
    }

    /**
     * NOTIF-LIST: the list shows the user's notifications and clears the badge; a tap marks one
     * viewed and opens it; CLEAR marks them all viewed.
     */
    @Test
    public void NOTIF_LIST() throws Exception {
        followedAgainByMaya();
        MainActivity activity = signedInStart().get();
        activity.showMenu();
        settle(500);
        activity.findViewById(R.id.menu_notifications).performClick();
        settle(3000);
        List<String> texts = textsShown(activity);
        assertTrue(texts.toString(), texts.containsAll(List.of("Maya Lindqvist started following you.",
                "Maya Lindqvist commented on your post.", "Maya Lindqvist replied to your comment.")));
        // Opening the list zeroes the local count and hides the badge, though the server still
        // counts the same items unread until they are opened or cleared.
        assertEquals(0, NotificationManager.getInstance().getCount());
        assertEquals(View.GONE, activity.getNavBar().findViewById(R.id.notification_count).getVisibility());
        int unread = unreadCount();

        rowOf(viewWithText(activity.getWindow().getDecorView(), "Maya Lindqvist started following you.")).performClick();
        settle(3000);
        // A tap on one row marks just that item viewed on the server.
        assertEquals(unread - 1, unreadCount());
        assertTrue(activity.getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);

        activity.onBackPressed();
        settle(2000);
        // On the notifications screen the right button is CLEAR. It asks for confirmation before
        // marking all items viewed.
        activity.getNavBar().findViewById(R.id.right_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(textsShown(confirm.getWindow().getDecorView()).contains("Mark all as viewed?"));
        viewWithText(confirm.getWindow().getDecorView(), "Yes").performClick();
        settle(2000);
        assertEquals(0, unreadCount());
    }

    /** NOTIF-LIST, swipe to delete: a row swiped away and confirmed is deleted on the server. */
    @Test
    public void NOTIF_LIST_swipe_to_delete() throws Exception {
        followedAgainByMaya();
        // The newest notification, first on the server's first page, is the follow that was just
        // created, and it is the row swiped below.
        String newest = notificationIds().get(0);
        MainActivity activity = signedInStart().get();
        activity.showMenu();
        settle(500);
        activity.findViewById(R.id.menu_notifications).performClick();
        settle(3000);

        View row = rowOf(viewWithText(activity.getWindow().getDecorView(), "Maya Lindqvist started following you."));
        swipeLeft(row);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(textsShown(confirm.getWindow().getDecorView()).contains("Do you want to delete this notification?"));
        viewWithText(confirm.getWindow().getDecorView(), "Delete").performClick();
        settle(2000);
        assertFalse(notificationIds().contains(newest));
    }

    /**
     * SEARCH-PEOPLE, blocks: a person I blocked shows the blocked mark in Recent and says so on a
     * tap; following someone who blocked me shows the blocked alert.
     */
    @Test
    public void SEARCH_PEOPLE_blocked() throws Exception {
        MainActivity activity = signedInStart().get();
        NavigationBar bar = activity.getNavBar();
        // Puts user 3 under Recent, so the checks below can find the row with an empty query.
        visitJonasFromPeopleSearch(activity, bar);

        String jonas = token("jonas@pellevik.example", "password3");
        try {
            // The test user blocks user 3. The Recent row shows the blocked mark, and its button
            // answers with an alert instead of a follow.
            call("PUT", API + "/v1/user/1/blocks/3", testToken());
            openSearch(bar);
            type(bar, "");
            View row = rowOf(viewWithText(bar, "Jonas Berg"));
            assertEquals(R.drawable.crew_list_blocked, buttonImage(row));
            row.findViewById(R.id.button).performClick();
            List<String> alert = textsShown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            assertTrue(alert.toString(), alert.contains("You have blocked this person."));
            ShadowDialog.getLatestDialog().dismiss();

            // The block is turned around: the test user lifts theirs and user 3 blocks the test
            // user.
            call("DELETE", API + "/v1/user/1/blocks/3", testToken());
            call("PUT", API + "/v1/user/3/blocks/1", jonas);
            // Done closes the search, and opening it again brings the row back with the add icon.
            bar.findViewById(R.id.right_button).performClick();
            openSearch(bar);
            row = rowOf(viewWithText(bar, "Jonas Berg"));
            assertEquals(R.drawable.crew_list_add, buttonImage(row));
            row.findViewById(R.id.button).performClick();
            settle(2000);
            Dialog blocked = ShadowDialog.getLatestDialog();
            // The follow attempt is refused with the blocked dialog and leaves the followed list
            // without user 3.
            assertNotNull(blocked.findViewById(R.id.blocked_webview));
            assertTrue(blocked.isShowing());
            assertFalse(followedIds().contains("3"));
        } finally {
            // Both blocks are lifted whatever happened above, so later tests can follow user 3
            // again.
            call("DELETE", API + "/v1/user/1/blocks/3", testToken());
            call("DELETE", API + "/v1/user/3/blocks/1", jonas);
        }
    }

    /**
     * SEARCH-PEOPLE, recent badge: after a search for Maya, Jonas's badge under Recent opens his
     * profile.
     */
    @Test
    public void SEARCH_PEOPLE_recent_badge() throws Exception {
        MainActivity activity = signedInStart().get();
        NavigationBar bar = activity.getNavBar();
        visitJonasFromPeopleSearch(activity, bar);

        openSearch(bar);
        // A search for another person, then an empty query. The earlier visit must still be listed
        // under Recent.
        type(bar, "maya");
        assertTrue(textsShown(bar).contains("Maya Lindqvist"));
        type(bar, "");
        // The row's badge, not the row itself, is tapped. It must open user 3's profile too.
        rowOf(viewWithText(bar, "Jonas Berg")).findViewById(R.id.badge).performClick();
        settle(3000);
        ProfileFragment profile =
                (ProfileFragment) activity.getFragmentManager().findFragmentByTag("profile");
        assertEquals("3", profile.getUserId());
        assertTrue(textsShown(activity).contains("Jonas Berg"));
    }

    /** PUSH-RECEIVE, nothing to show: signed out, or with nothing unread, a push posts nothing. */
    @Test
    public void PUSH_RECEIVE_nothing_to_show() throws Exception {
        // No saved user exists after newProcess, so the push is handled signed out and nothing is
        // posted.
        receivePush(new Bundle());
        android.app.NotificationManager system =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(system).size());

        // With the user signed in but every item viewed, there is still nothing to post.
        call("PUT", API + "/v1/user/1/notifications?viewed=TRUE", testToken());
        saveSignedInUser();
        receivePush(new Bundle());
        assertEquals(0, shadowOf(system).size());
    }

    // ---- helpers ----

    /** The launcher start, as AppStart.launch() does it, keeping the activity's controller. */
    private ActivityController<MainActivity> start() throws Exception {
        // Robolectric's package manager resolves the launch intent from the app's manifest.
        // setup() then runs the activity through create, start, resume and visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** A user signed in on an earlier run, as in StartJobsTest.HOME_LAUNCH: its saved profile. */
    private void saveSignedInUser() throws Exception {
        // Set before AppSettings is used, so it has the application as its context.
        MainActivity.setContext(app);
        AppSettings.getInstance().handleLogin(StubServerClient.signIn("test@pellevik.example", "password1"));
        // The instance that took the login is dropped and the settings are loaded again by init,
        // so the launch sees the user as a new process would.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(app);
    }

    /** The start with a saved user, settled on the home feed. */
    private ActivityController<MainActivity> signedInStart() throws Exception {
        saveSignedInUser();
        ActivityController<MainActivity> main = start();
        // The 4000 ms let the home feed and the start-up calls finish before the test acts.
        AppStart.settle(4000);
        return main;
    }

    /** The push as the system hands it to the app's messaging service. */
    private void receivePush(Bundle data) throws Exception {
        // A sender and a message id are added as a delivered message has them. nanoTime keeps the
        // ids of two pushes in one test apart.
        data.putString("from", "1234567890");
        data.putString("google.message_id", "0:" + System.nanoTime());
        // A created service receives the message as the platform would deliver it. The 2000 ms
        // cover its fetch of the newest notification.
        FCFirebaseMessagingService service = Robolectric.buildService(FCFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        AppStart.settle(2000);
    }

    private Notification postedNotification() {
        android.app.NotificationManager system =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the service's fixed id. Android replaces a notification posted again under
        // the same id, so this is always the latest post.
        Notification shown = shadowOf(system).getNotification(FCFirebaseMessagingService.NOTIFICATION_ID);
        assertNotNull("no notification posted", shown);
        return shown;
    }

    /** The tap on a notification: its intent reaches the running (single-task) MainActivity. */
    private void tap(ActivityController<MainActivity> main, Notification shown) throws Exception {
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap must resolve to MainActivity. It is then delivered to the existing instance
        // through onNewIntent.
        assertEquals(MainActivity.class.getName(),
                intent.resolveActivity(app.getPackageManager()).getClassName());
        main.newIntent(intent);
        AppStart.settle(3000);
    }

    private static List<String> textsShown(MainActivity activity) {
        return AppStart.textsShown(activity.getWindow().getDecorView());
    }

    private static List<String> textsShown(View view) {
        return AppStart.textsShown(view);
    }

    /** Lets the servers answer while the clock of the main thread moves on (animations end). */
    private static void settle(long millis) throws InterruptedException {
        // Steps of 50 ms, so 1000 ms makes 20 steps. Each step moves the main looper's clock and
        // also sleeps for real, so replies from background threads get posted and then run.
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static SlideMenu menu(MainActivity activity) {
        // The SlideMenu is the first child of the window's decor view.
        return (SlideMenu) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
    }

    /** A tap on the bar's search field. */
    /** People search for "jonas", his profile opened from the results and left: he is in Recent. */
    private static void visitJonasFromPeopleSearch(MainActivity activity, NavigationBar bar)
            throws InterruptedException {
        openSearch(bar);
        ((RadioButton) bar.findViewById(R.id.tab_people)).performClick();
        type(bar, "jonas");
        rowOf(viewWithText(bar, "Jonas Berg")).performClick();
        settle(3000);
        activity.onBackPressed();
        settle(1000);
    }

    private static void openSearch(NavigationBar bar) throws InterruptedException {
        bar.findViewById(R.id.search_view).findViewById(androidx.appcompat.R.id.search_button).performClick();
        settle(2000);
    }

    private static void type(NavigationBar bar, String text) throws InterruptedException {
        ((TextView) bar.findViewById(R.id.search_view).findViewById(androidx.appcompat.R.id.search_src_text)).setText(text);
        settle(2000);
    }

    /** The visible view showing exactly this text, or null. */
    private static View viewWithText(View view, String text) {
        // A view that is not VISIBLE is skipped together with all its children, so text on a
        // hidden screen or closed panel is never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Depth-first search in child order. The first matching TextView wins, and null is
        // returned when none matches.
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

    /** The list row (the child of the RecyclerView) that holds the view. */
    private static View rowOf(View view) {
        // A missing view fails here with "not shown", rather than with a NullPointerException in
        // the loop.
        assertNotNull("not shown", view);
        // Climbs until the parent is the list. For a view outside any RecyclerView, the cast fails
        // once the climb reaches the window root, which is not a View.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static int buttonImage(View row) {
        // Gives the resource id the drawable was created from, so it can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.button)).getDrawable()).getCreatedFromResId();
    }

    private static Bitmap drawn(View view) {
        // A view still measured at zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The server's entry for this install's uuid (one at most: a new token replaces it). */
    private static JSONObject thisDevice() throws Exception {
        JSONArray devices = call("GET", API + "/v1/user/1/device", testToken()).getJSONObject("payload").getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            // Matched by this install's deviceId. Null when the server has no entry for it.
            if (AppSettings.getInstance().deviceId.equals(devices.getJSONObject(i).optString("uuid"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private static int unreadCount() throws Exception {
        return call("GET", API + "/v1/user/1/notifications/newcount", testToken()).getJSONObject("payload").getInt("count");
    }

    private static String followedIds() throws Exception {
        // The payload's JSON text. contains("3") is a test on that text.
        return call("GET", API + "/v1/user/1/followed/ids", testToken()).get("payload").toString();
    }

    /** A finger moving a list row to the left, across most of its width. */
    private static void swipeLeft(View row) throws InterruptedException {
        RecyclerView list = (RecyclerView) row.getParent();
        // Coordinates are in the list's space. The touch starts at 90% of the width and moves left
        // ten times by 8%, so a 1000 px row goes from 900 to 100.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getWidth() * 0.9f;
        long downTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Each move follows about one frame (16 ms) of main-looper time, so the swipe handling
            // sees a steady drag and not a jump.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            x -= row.getWidth() * 0.08f;
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        // Lets the swipe finish and the confirm dialog appear.
        settle(1000);
    }

    /** The ids of the user's notifications on the server's first page, newest first. */
    private static List<String> notificationIds() throws Exception {
        JSONArray items = call("GET", API + "/v1/user/1/notifications/page/first", testToken())
                .getJSONObject("payload").getJSONArray("notifications");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            ids.add(items.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    private static int sessionEnds() {
        int ends = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Each log line under the Analytics tag that starts with "Session" counts as one end
            // of a session.
            if (item.msg.startsWith("Session")) {
                ends++;
            }
        }
        return ends;
    }

    /** Maya unfollows and follows the test user again: a new unread notification for the latter. */
    private static void followedAgainByMaya() throws Exception {
        String maya = token("maya@pellevik.example", "password2");
        // Unfollowing first makes the follow new, so the server adds one unread follow
        // notification for user 1 each time.
        call("DELETE", API + "/v1/user/2/followed/1", maya);
        call("PUT", API + "/v1/user/2/followed/1", maya);
    }

    private static void publishChat(String text) throws Exception {
        // Publishes through PubNub's REST publish endpoint on the channel of uuid pn-1, which the
        // app subscribes for the test user.
        StubServerClient.send("POST", "https://ps.pndsn.com/publish/pub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/0/chat_user_pn-1/0",
                new JSONObject().put("text", text).toString());
    }

    private static String testToken() throws Exception {
        return token("test@pellevik.example", "password1");
    }

    private static String token(String email, String password) throws Exception {
        // Signs in through the stub client and keeps only the client token, which call() sends as
        // the Authorization header.
        return StubServerClient.signIn(email, password).getString("client_token");
    }

    /** A call on the backend as the user of the token, as another client would make it. */
    private static JSONObject call(String method, String url, String token) throws Exception {
        return call(method, url, token, null);
    }

    private static JSONObject call(String method, String url, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", token);
        // A body is sent only when json is given. The plain three-argument form sends none.
        if (json != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws on an error status, so a failed call ends the test with an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            String body = bytes.toString(StandardCharsets.UTF_8);
            // An empty body becomes an empty object, so callers can treat every reply alike.
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }
}
