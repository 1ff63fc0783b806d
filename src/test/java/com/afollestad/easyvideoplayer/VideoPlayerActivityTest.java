/*
 * Drives VideoPlayerActivity under Robolectric with two fake sources of 1000 ms each. setUp opens
 * the screen through the static entry point, then builds it from the intent that call started. The
 * tests advance the main looper's clock to end videos and check the buttons' enabled state.
 * methods() condenses the Unity messages recorded along the way into a single comparable string. A
 * last test checks how a client certificate changes the process-wide HTTPS socket factory.
 */
package com.afollestad.easyvideoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private Activity unity;
    private ActivityController<VideoPlayerActivity> screen;

    @Before
    public void setUp() {
        unity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.messages.clear();
        for (String video : new String[]{"a", "b"}) {
            // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
            // it prepares at once and completes after 1000 ms of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unity, Uri.parse(video)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // The list is separated by semicolons; the expected messages show index 0 playing first.
        VideoPlayerActivity.AGPlayFullScreenVideos(unity, "a;b", 0);
        // The static call only starts an intent from the unity activity; building the activity
        // from that intent passes its extras along.
        screen = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        // Runs posted work such as preparation and auto-start before the tests look at the
        // buttons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View button(int id) {
        return screen.get().findViewById(id);
    }

    private String methods() {
        StringBuilder methods = new StringBuilder();
        for (String message : UnityPlayer.messages) {
            // The -1 limit keeps trailing empty fields, so "Video Renderer|OnVideoFinished|" still
            // splits into three parts.
            String[] parts = message.split("\\|", -1);
            assertEquals("Video Renderer", parts[0]);
            // Only for OnPlayVideo, the first ';'-separated field of the body is appended; the
            // expected strings show it is the video index.
            methods.append(parts[1]).append(parts[1].equals("OnPlayVideo") ? parts[2].split(";")[0] : "").append(' ');
        }
        return methods.toString().trim();
    }

    @Test
    public void playsTheVideosInTurnAndReportsWhenClosed() {
        // At index 0 of two videos, Next is enabled and Previous is not.
        assertTrue(button(R.id.evp_next).isEnabled());
        assertFalse(button(R.id.evp_previous).isEnabled());

        // 1000 ms is video a's full duration, so a ends, b starts, and the two buttons swap
        // states.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(button(R.id.evp_next).isEnabled());
        assertTrue(button(R.id.evp_previous).isEnabled());
        // The second 1000 ms ends b, the last video, so the activity finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screen.get().isFinishing());
        // The lifecycle runs to destroy so that closing messages are recorded before methods()
        // reads them.
        screen.pause().stop().destroy();

        assertEquals("OnPlayVideo0 OnVideoFinished OnPlayVideo1 OnVideoFinished OnAllVideosFinishedPlaying", methods());
    }

    @Test
    public void nextAndPreviousMoveBetweenTheVideos() {
        // A Next tap moves on before a ends, yet the expected string still shows OnVideoFinished
        // for a.
        button(R.id.evp_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button(R.id.evp_previous).isEnabled());
        button(R.id.evp_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause().stop().destroy();

        assertEquals("OnPlayVideo0 OnVideoFinished OnPlayVideo1 OnVideoFinished OnPlayVideo0 OnAllVideosFinishedPlaying", methods());
    }

    @Test
    public void theClientCertificateBecomesTheHttpsDefault() {
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // With a wrong password the default factory stays the same object.
        VideoPlayerActivity.AGSetHTPPSClientCertificate(unity, "client.p12", "wrong");
        assertSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());

        // The right password installs a new default factory, which applies to every
        // HttpsURLConnection created afterwards.
        VideoPlayerActivity.AGSetHTPPSClientCertificate(unity, "client.p12", "secret");
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
