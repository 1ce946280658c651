/*
 * Static wrappers over android.util.Log that pass each message through String.valueOf, so a null
 * message is logged as the text "null" rather than rejected.
 */
package com.cydenex.android.util;

import android.util.Log;

/**
 * android.util.Log that takes null messages.
 */
public final class JALog {

	private JALog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
