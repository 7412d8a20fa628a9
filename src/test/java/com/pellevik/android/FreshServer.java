package com.pellevik.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire runs each test class in a JVM of its own (pom.xml); this listener has stubs/server go
 * back to its seed when such a run starts, so that no class sees what another one changed.
 */
public class FreshServer extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        reset();
    }

    /** stubs/server back to its seed. */
    public static void reset() throws Exception {
        StubServerClient.send("POST", "http://localhost/stub/reset", null);
    }
}
