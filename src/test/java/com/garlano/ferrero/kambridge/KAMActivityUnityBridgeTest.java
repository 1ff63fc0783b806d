/*
 * Tests the two ways MagicKinderKAMActivity opens. Through the Unity bridge, it starts from
 * UnityPlayer.currentActivity with path extras and reports OnKAMClosed when destroyed. Through
 * StartActivity with a creator delegate, onStart and onUserLeaveHint reach that delegate.
 */
package com.garlano.ferrero.kambridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garlano.ferrero.MKAppgenActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KAMActivityUnityBridgeTest {
    @Test
    public void opensTheScreenAndReportsItsClosing() {
        Activity unity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = unity;
        UnityPlayer.messages.clear();

        KAMActivityUnityBridge.StartKAMActivity("KAMObject", "/content/root", "/content/save");
        // Lets any start posted to the main thread run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(unity).getNextStartedActivity();

        assertEquals(MagicKinderKAMActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/content/root", intent.getStringExtra("rootPath"));
        assertEquals("/content/save", intent.getStringExtra("savePath"));
        Robolectric.buildActivity(MagicKinderKAMActivity.class, intent).setup().destroy();
        // Destroying the screen sends OnKAMClosed with an empty argument to the object name given
        // at start.
        assertEquals("KAMObject|OnKAMClosed|", UnityPlayer.messages.get(0));
    }

    @Test
    public void tellsTheDelegateOfStartAndLeaving() {
        final List<String> calls = new ArrayList<String>();
        Activity unity = Robolectric.setupActivity(Activity.class);
        // StartActivity stores the delegate in MKAppgenActivity's static field, so it must run
        // before the activity is built.
        MagicKinderKAMActivity.StartActivity(unity, "KAMObject", "/root", "/save", false, false,
                new MKAppgenActivity.MKCreatorCallbackInterface() {
                    @Override
                    public void onStart(MKAppgenActivity activity) {
                        calls.add("onStart " + activity.getClass().getSimpleName());
                    }

                    @Override
                    public void onUserLeaveHint() {
                        calls.add("onUserLeaveHint");
                    }
                }, null);

        ActivityController<MagicKinderKAMActivity> screen =
                Robolectric.buildActivity(MagicKinderKAMActivity.class, shadowOf(unity).getNextStartedActivity()).setup();
        // Triggers onUserLeaveHint, which the base class forwards to the delegate.
        screen.userLeaving();

        // onStart hands over the subclass instance, and the calls arrive in lifecycle order.
        assertEquals("[onStart MagicKinderKAMActivity, onUserLeaveHint]", calls.toString());
    }
}
