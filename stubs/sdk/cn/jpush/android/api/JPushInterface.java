/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface): its Android SDK is not
 * served and it needs its maker's push server. Without that server the app is never registered,
 * so the registration id is empty. Only the members the app calls.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	private static final String TAG = "JPush";
	private static boolean debugMode = false;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/**
	 * This stub registers nothing and only logs, unlike JPush's init.
	 */
	public static void init(Context context) {
		if (debugMode) {
			Log.d(TAG, "init: no push server, not registered");
		}
	}

	public static String getRegistrationID(Context context) {
		return "";
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
