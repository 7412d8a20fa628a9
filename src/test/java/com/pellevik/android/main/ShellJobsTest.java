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
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pellevik.android.AppSettings;
import com.pellevik.android.AppStart;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;
import com.pellevik.android.StubServerClient;
import com.pellevik.android.notifications.FCFirebaseMessagingService;
import com.pellevik.android.notifications.NotificationManager;
import com.pellevik.android.notifications.NotificationsFragment;
import com.pellevik.android.pchat.activity.PrivateChatActivity;
import com.pellevik.android.profile.ProfileFragment;
import com.pellevik.android.pubnub.PNService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-level jobs (background work, push, deep links) and the navigation shell: bar, back key,
 * slide menu, coachmark, search, and the notifications screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private static final String API = "https://api.example";

    private Application app;

    /**
     * Each test is a new start of the process: the one-per-process objects that the earlier test
     * left behind (activity, push-count manager, PubNub client) are dropped.
     */
    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "context", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "initPubNub", false);
        NotificationManager.getInstance().reset();
        NotificationManager.instance = null;
        PNService.getInstance().destroy();
        ReflectionHelpers.setStaticField(PNService.class, "instance", null);
    }

    // ---- background jobs ----

    /** BG-SESSION-END: a pause that lasts over 500 ms ends the analytics session; a short one not. */
    @Test
    public void BG_SESSION_END() throws Exception {
        ActivityController<MainActivity> main = start();
        main.pause().resume();
        AppStart.settle(1000);
        assertEquals(0, sessionEnds());

        main.pause();
        AppStart.settle(1000);
        assertEquals(1, sessionEnds());
    }

    /** BG-FEATURED: the featured message fetched at the start is shown when the feed comes back. */
    @Test
    public void BG_FEATURED() throws Exception {
        ActivityController<MainActivity> main = signedInStart();
        assertEquals("The season is here", AppSettings.getInstance().featuredMessage.title);

        main.pause().stop().restart().start().resume();
        AppStart.settle(500);
        List<String> texts = AppStart.textsShown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("The season is here"));
        assertTrue(texts.contains("Follow your teams and join the talk."));
        assertEquals("1", AppSettings.getInstance().currentUser.lastFeaturedMessageId);
    }

    /** BG-NOTIF: the count of unread notifications is polled at the start and badges the menu. */
    @Test
    public void BG_NOTIF() throws Exception {
        followedAgainByMaya();
        String unread = String.valueOf(call("GET", API + "/v1/user/1/notifications/newcount", testToken())
                .getJSONObject("payload").getInt("count"));

        MainActivity activity = signedInStart().get();
        TextView navBadge = activity.getNavBar().findViewById(R.id.notification_count);
        assertEquals(View.VISIBLE, navBadge.getVisibility());
        assertEquals(unread, navBadge.getText().toString());
        TextView menuBadge = activity.findViewById(R.id.layout_left_menu).findViewById(R.id.notification_count);
        assertEquals(unread, menuBadge.getText().toString());
    }

    /**
     * PUSH-RECEIVE: a push makes the app fetch the latest notification and post it; one new item
     * links to its user, more link to the list. The tap opens the app there (DEEPLINK).
     */
    @Test
    public void PUSH_RECEIVE() throws Exception {
        call("PUT", API + "/v1/user/1/notifications?viewed=TRUE", testToken());
        followedAgainByMaya();
        ActivityController<MainActivity> main = signedInStart();

        receivePush(new Bundle());
        Notification shown = postedNotification();
        assertEquals("1 New Notification", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Maya Lindqvist started following you.", shown.extras.getString(Notification.EXTRA_TEXT));
        TextView navBadge = main.get().getNavBar().findViewById(R.id.notification_count);
        assertEquals("1", navBadge.getText().toString());

        tap(main, shown);
        assertTrue(main.get().getFragmentManager().findFragmentByTag("profile") instanceof ProfileFragment);
        assertTrue(AppStart.textsShown(main.get().getWindow().getDecorView()).contains("Maya Lindqvist"));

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
        saveSignedInUser();
        Bundle data = new Bundle();
        data.putString("extra_data", "{\"type\":\"new_private_chat\",\"username\":\"Maya Lindqvist\",\"peer_user_id\":\"2\"}");
        receivePush(data);
        Notification shown = postedNotification();
        assertEquals("1 New Notifications", shown.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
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
        assertEquals("pn-1", pubnub.getMuUUID());
        List<String> heard = new CopyOnWriteArrayList<>();
        pubnub.addPNServiceListener(message -> heard.add(message.getAsJsonObject().get("text").getAsString()));

        publishChat("first");
        AppStart.settle(3000);
        assertEquals(List.of("first"), heard);

        main.pause().stop();
        AppStart.settle(1500);
        publishChat("while away");
        AppStart.settle(2000);
        assertEquals(List.of("first"), heard);

        main.restart().start().resume();
        AppStart.settle(2000);
        publishChat("back");
        AppStart.settle(3000);
        assertEquals(List.of("first", "back"), heard);
    }

    // ---- helpers ----

    /** The launcher start, as AppStart.launch() does it, keeping the activity's controller. */
    private ActivityController<MainActivity> start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** A user signed in on an earlier run, as in StartJobsTest.HOME_LAUNCH: its saved profile. */
    private void saveSignedInUser() throws Exception {
        MainActivity.setContext(app);
        AppSettings.getInstance().handleLogin(StubServerClient.signIn("test@pellevik.example", "password1"));
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(app);
    }

    /** The start with a saved user, settled on the home feed. */
    private ActivityController<MainActivity> signedInStart() throws Exception {
        saveSignedInUser();
        ActivityController<MainActivity> main = start();
        AppStart.settle(4000);
        return main;
    }

    /** The push as the system hands it to the app's messaging service. */
    private void receivePush(Bundle data) throws Exception {
        data.putString("from", "1234567890");
        data.putString("google.message_id", "0:" + System.nanoTime());
        FCFirebaseMessagingService service = Robolectric.buildService(FCFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        AppStart.settle(2000);
    }

    private Notification postedNotification() {
        android.app.NotificationManager system =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(system).getNotification(FCFirebaseMessagingService.NOTIFICATION_ID);
        assertNotNull("no notification posted", shown);
        return shown;
    }

    /** The tap on a notification: its intent reaches the running (single-task) MainActivity. */
    private void tap(ActivityController<MainActivity> main, Notification shown) throws Exception {
        Intent intent = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(),
                intent.resolveActivity(app.getPackageManager()).getClassName());
        main.newIntent(intent);
        AppStart.settle(3000);
    }

    private static int sessionEnds() {
        int ends = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.startsWith("Session")) {
                ends++;
            }
        }
        return ends;
    }

    /** Maya unfollows and follows the test user again: a new unread notification for the latter. */
    private static void followedAgainByMaya() throws Exception {
        String maya = token("maya@pellevik.example", "password2");
        call("DELETE", API + "/v1/user/2/followed/1", maya);
        call("PUT", API + "/v1/user/2/followed/1", maya);
    }

    private static void publishChat(String text) throws Exception {
        StubServerClient.send("POST", "https://ps.pndsn.com/publish/pub-key/YOUR_PUBNUB_SUBSCRIBE_KEY/0/chat_user_pn-1/0",
                new JSONObject().put("text", text).toString());
    }

    private static String testToken() throws Exception {
        return token("test@pellevik.example", "password1");
    }

    private static String token(String email, String password) throws Exception {
        return StubServerClient.signIn(email, password).getString("client_token");
    }

    /** A call on the backend as the user of the token, as another client would make it. */
    private static JSONObject call(String method, String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", token);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            String body = bytes.toString(StandardCharsets.UTF_8);
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }
}
