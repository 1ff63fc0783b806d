/*
 * Checks end to end that hits from the Piwik bridge reach an HTTP server. A local TrackingServer
 * on a free port receives the requests, and the test reads them back one at a time in the order
 * they arrived. The page view is expected first, carrying the site id, the dimension set before it
 * and the Android platform visit variable. The event is expected only after the activity is paused
 * and stopped, and a ping is expected after it.
 */
package com.garlano.piwik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

import example.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class PiwikAndroidBridgeTest {
    @Test
    public void hitsReachTheServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the port that was chosen.
        TrackingServer server = new TrackingServer(0);
        ActivityController<Activity> unity = Robolectric.buildActivity(Activity.class).setup();
        try {
            PiwikAndroidBridge.Init(unity.get(), 7, server.url(), false);
            PiwikAndroidBridge.SetCustomDimension(2, "blue");
            PiwikAndroidBridge.TrackPage("Home");

            // nextHit waits up to 10 s and gives null if nothing came, so a missing hit fails here
            // with a NullPointerException instead of hanging.
            TrackingServer.Hit page = server.nextHit();
            assertEquals("/piwik.php", page.path);
            assertEquals("7", page.params.get("idsite"));
            assertEquals("Home", page.params.get("url"));
            assertEquals("Home", page.params.get("action_name"));
            assertEquals("blue", page.params.get("dimension2"));
            assertEquals("0", page.params.get("new_visit"));
            assertTrue(page.params.get("_cvar").contains("[\"Platform\",\"Android\"]"));

            PiwikAndroidBridge.TrackEvent("Game", "Won", "Level 1", 3f);
            // Lifecycle callbacks are registered 200 ms after Init; then the app goes to background.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            unity.pause().stop();

            Map<String, String> event = server.nextHit().params;
            assertEquals("Game", event.get("e_c"));
            assertEquals("Won", event.get("e_a"));
            assertEquals("Level 1", event.get("e_n"));
            assertEquals("3.0", event.get("e_v"));
            // The event has no dimension2, so the dimension is expected only on the page view that
            // followed SetCustomDimension.
            assertFalse(event.containsKey("dimension2"));
            assertEquals("1", server.nextHit().params.get("ping"));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
