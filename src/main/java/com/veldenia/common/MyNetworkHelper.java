/*
 * Checks network connectivity through the system connectivity service, switching to the parent
 * activity when the given one is embedded. checkNetwork shows the offline dialog only while the
 * "showofflinemessage" flag in the "CurrentUser" preferences is true, and then clears the flag.
 * Nothing in this file sets the flag back to true. isOnline only reports whether an active network
 * exists.
 */
package com.veldenia.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldenia.R;

public class MyNetworkHelper {

	public static void checkNetwork(Activity activity) {
		if (activity.getParent() != null)
			activity = activity.getParent();

		SharedPreferences settings = activity.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		// The flag defaults to true, so the first offline check shows the message.
		Boolean show = settings.getBoolean("showofflinemessage", true);
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo network = manager.getActiveNetworkInfo();
			if (network == null) {
				if (show) {
					MyDialog.dialog(activity, null, activity.getString(R.string.offline_mode));
					SharedPreferences.Editor preferencesEditor = settings.edit();
					preferencesEditor.putBoolean("showofflinemessage", false);
					preferencesEditor.commit();
				}
			}
		}
	}

	public static boolean isOnline(Activity activity) {
		if (activity.getParent() != null)
			activity = activity.getParent();

		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo network = manager.getActiveNetworkInfo();
			// Any non-null active network counts as online; its connection state is not checked.
			return network != null;
		}
		// If the connectivity service is unavailable, the device is reported as offline.
		return false;
	}
}
