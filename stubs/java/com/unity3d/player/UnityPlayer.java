// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the game's engine brings at run time.
// Only the members that the plug-ins use; messages are printed and kept in order for a caller.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message as "gameObject|method|message", oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "|" + method + "|" + message;
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
