package com.pellevik.android.onair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pellevik.android.AppSettings;
import com.pellevik.android.MainActivity;
import com.pellevik.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The On Air and coin jobs: channels, events, the event screen with its live parts, coins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OnAirJobsTest.PlayServicesPresent.class)
public class OnAirJobsTest {

    /** The phone has Google Play services, as the app's Firebase parts require (none under a JVM). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Before
    public void freshProcess() {
        // Each test is a new process: the process-wide singletons of the last test are dropped.
        ReflectionHelpers.setStaticField(OnAirEventsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", null);
    }

    /** ONAIR-CHANNELS: slide menu "On Air" lists the channels, a live one under "LIVE！". */
    @Test
    public void ONAIR_CHANNELS() throws Exception {
        produceLiveState("notStarted");
        MainActivity activity = signedInHome();
        activity.findViewById(R.id.menu_on_air).performClick();
        settle(2000);
        Fragment channels = activity.getFragmentManager().findFragmentByTag(OnAirChannelFragment.TAG);
        assertEquals(List.of("FEATURED", "Courtside", "Gulls TV"), textsShown(channels.getView()));

        // The producer puts ev1 on air: its channel moves up under "LIVE！".
        FirebaseDatabase.getInstance().getReference("events/ev1/status").setValue("live");
        settle(500);
        assertEquals(List.of("LIVE！", "Gulls TV", "FEATURED", "Courtside"), textsShown(channels.getView()));
    }

    // ---- the producer's side: the realtime database as the On Air back office fills it ----

    /** Fills the "channels" and "events" nodes the way the producer does, ev1 with this status. */
    private static void produceLiveState(String ev1Status) {
        Map<String, Object> channels = new HashMap<>();
        channels.put("ch1", channel("ch1", "Gulls TV", "Talks with the Harbor City Gulls."));
        channels.put("ch2", channel("ch2", "Courtside", "Basketball, live from the arena."));
        FirebaseDatabase.getInstance().getReference("channels").setValue(channels);
        Map<String, Object> events = new HashMap<>();
        events.put("ev1", event("ev1", "ch1", "Pre-season Q&A", ev1Status));
        events.put("ev2", event("ev2", "ch2", "Comets courtside fan line", "notStarted"));
        FirebaseDatabase.getInstance().getReference("events").setValue(events);
    }

    private static Map<String, Object> channel(String id, String title, String description) {
        Map<String, Object> c = new HashMap<>();
        c.put("id", id);
        c.put("title", title);
        c.put("description", description);
        c.put("logoImage", Map.of("id", "logo-" + id,
                "url", "https://s3.us-west-2.amazonaws.com/stub_media/channel-" + id + ".jpg"));
        return c;
    }

    private static Map<String, Object> event(String id, String channelId, String name, String status) {
        Map<String, Object> e = new HashMap<>();
        e.put("id", id);
        e.put("channelId", channelId);
        e.put("name", name);
        e.put("status", status);
        e.put("likes", 0);
        e.put("dislikes", 0);
        return e;
    }

    // ---- the app's start, as in StartJobsTest ----

    /** A user signed in on an earlier run: the start reads the saved profile and goes home. */
    private static MainActivity signedInHome() throws Exception {
        launch();
        AppSettings.getInstance().handleLogin(signIn("test@pellevik.example", "password1"));
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        MainActivity activity = (MainActivity) launch();
        settle(3000);
        return activity;
    }

    private static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    static List<String> textsShown(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsShown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    // ---- the servers, as another client ----

    private static JSONObject signIn(String email, String password) throws Exception {
        JSONObject body = new JSONObject().put("type", "EMAIL").put("email", email).put("password", password);
        return new JSONObject(send("POST", "https://api.example/v2/token", body.toString())).getJSONObject("payload");
    }

    private static String send(String method, String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
