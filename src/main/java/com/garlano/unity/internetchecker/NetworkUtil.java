package com.garlano.unity.internetchecker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells Unity which kind of network the device is on: WIFI, MOBILE, CONNECTED (another kind) or
 * NOT_CONNECTED.
 */
public class NetworkUtil {
	@SuppressWarnings("deprecation")
	public static String getConnectivityStatusString(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

		if (activeNetwork == null || !activeNetwork.isConnected()) {
			return "NOT_CONNECTED";
		}
		switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:   return "WIFI";
			case ConnectivityManager.TYPE_MOBILE: return "MOBILE";
			default:                              return "CONNECTED";
		}
	}
}
