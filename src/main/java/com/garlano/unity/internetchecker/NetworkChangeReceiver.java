/*
 * Forwards each broadcast it receives to Unity as a status string.
 */
package com.garlano.unity.internetchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class NetworkChangeReceiver extends BroadcastReceiver {
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The Unity object name must match as written. The argument is the text form of
		// NetworkUtil's status result.
		UnityPlayer.UnitySendMessage("InternetCheckerz0r", "OnNetworkStateChange", String.valueOf(NetworkUtil.getConnectivityStatusString(context)));

	}
}
