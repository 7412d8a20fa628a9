/*
 * Four Robolectric tests of the app's start: each launches the launcher activity through
 * AppStart.launch, lets the stub server's answers land with AppStart.settle, then checks which
 * fragment tag is shown or which activity was started. HOME_LAUNCH replaces RxJava's computation
 * scheduler to freeze the start, and BG_MAINT flips the stub server's maintenance flag; each
 * undoes its change in finally so a failed assertion leaves later tests unaffected.
 */
package com.pellevik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.pellevik.android.common.rollbar.Rollbar;
import com.pellevik.android.feed.NewsFeedFragment;
import com.pellevik.android.login.CoverScreenFragment;
import com.pellevik.android.settings.SettingsWebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** The jobs of the app's start: boot, home routing, the cover screen and the maintenance check. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** APP-BOOT: MainApplication.onCreate runs through; its parts are set up for the screens. */
    @Test
    public void APP_BOOT() throws Exception {
        // Robolectric has run the application's onCreate before this body, so these checks need no
        // activity.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertNotNull(AppSettings.getInstance());
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(Rollbar.instance());
        AppStart.launch();
        assertNotNull(MainApplication.getAppComponent().okHttpClient());
    }

    /** AUTH-COVER: logged out, the start ends on the five-page cover; Terms opens its page. */
    @Test
    public void AUTH_COVER() throws Exception {
        MainActivity activity = (MainActivity) AppStart.launch();
        // The settle lets routing move past the loading screen onto the "register" cover.
        AppStart.settle(1000);
        Fragment cover = activity.getFragmentManager().findFragmentByTag("register");
        assertTrue(cover instanceof CoverScreenFragment);
        ViewPager pager = cover.getView().findViewById(R.id.view_pager);
        assertEquals(5, pager.getAdapter().getCount());

        cover.getView().findViewById(R.id.terms).performClick();
        // The click only queues the fragment change, so the looper must run before the
        // "web-settings" tag can be found.
        AppStart.settle(500);
        Fragment page = activity.getFragmentManager().findFragmentByTag("web-settings");
        assertTrue(page instanceof SettingsWebViewFragment);
        WebView webView = findWebView(page.getView());
        // The shadow records the last URL the WebView was asked to load, so this proves what Terms
        // requested without any network.
        assertEquals("http://sportsclub.example/tos.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** HOME-LAUNCH: logged out, the loading screen and then the cover; a saved user gets home. */
    @Test
    public void HOME_LAUNCH() throws Exception {
        // The start's background work is held back, to see the loading screen it runs behind.
        TestScheduler computation = new TestScheduler();
        // Until triggerActions runs, work scheduled on the computation scheduler stays queued, so
        // the activity can be seen still on its "loading" fragment.
        RxJavaHooks.setOnComputationScheduler(scheduler -> computation);
        MainActivity activity;
        try {
            activity = (MainActivity) AppStart.launch();
            assertNotNull(activity.getFragmentManager().findFragmentByTag("loading"));
            computation.triggerActions();
        } finally {
            // Resetting here, even after a failed assertion, gives the rest of the run the normal
            // schedulers again.
            RxJavaHooks.reset();
        }
        // Results of the released work are posted to the main looper and only appear once it runs.
        AppStart.settle(1000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("register") instanceof CoverScreenFragment);

        // A user signed in on an earlier run: the saved profile is read at the next start.
        AppSettings.getInstance().handleLogin(StubServerClient.signIn("test@pellevik.example", "password1"));
        // Clearing the singleton and calling init again makes AppSettings read the saved login
        // from storage, as a fresh process would.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        AppSettings.init(RuntimeEnvironment.getApplication());
        activity = (MainActivity) AppStart.launch();
        // The wait is longer because reaching home needs the feed from the stub server.
        AppStart.settle(4000);
        assertTrue(activity.getFragmentManager().findFragmentByTag("home") instanceof NewsFeedFragment);
        // This post text comes from the stub server's seed feed, so it shows the feed was loaded
        // and drawn.
        assertTrue(AppStart.textsShown(activity.getWindow().getDecorView())
                .contains("Comets vs Hawks tonight. Who's watching?"));
    }

    /** BG-MAINT: coming to the foreground opens MaintainActivity only while the flag is "1". */
    @Test
    public void BG_MAINT() throws Exception {
        // Setting "0" first keeps a flag left by another run from affecting the first launch.
        StubServerClient.setMaintenance("0");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AppStart.settle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Pausing and stopping the first activity sends the app to the background, so the next
        // launch is a return to the foreground.
        first.pause().stop();

        try {
            StubServerClient.setMaintenance("1");
            Robolectric.buildActivity(MainActivity.class).setup();
            AppStart.settle(1000);
            // The shadow application keeps started intents in a queue; this takes the oldest one
            // not yet read.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MaintainActivity.class.getName(), started.getComponent().getClassName());
        } finally {
            StubServerClient.setMaintenance("0");
        }
    }

    /**
     * Searches depth-first and returns the first WebView found, or null when the tree has none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
