/*
 * Checks that connectivity broadcasts reach the receiver registered for them, and that the
 * receiver reports each change to Unity through UnitySendMessage. A Wi-Fi connection is expected
 * to be reported as WIFI, and the lack of any active network as NOT_CONNECTED.
 */
package com.garlano.unity.internetchecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {
    @SuppressWarnings("deprecation")
    @Test
    public void aConnectivityBroadcastSendsTheStatus() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // UnityPlayer.messages is a static list shared by all tests, so it is cleared first so
        // that indexes 0 and 1 refer to this test's messages.
        UnityPlayer.messages.clear();

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered when the main looper runs, so it has to run before the
        // network is changed again, or both deliveries would see the second state.
        shadowOf(Looper.getMainLooper()).idle();
        // A null active network stands for having no connection at all.
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("InternetCheckerz0r|OnNetworkStateChange|WIFI", UnityPlayer.messages.get(0));
        assertEquals("InternetCheckerz0r|OnNetworkStateChange|NOT_CONNECTED", UnityPlayer.messages.get(1));
    }
}
