package com.weldavo.instazoom.util;

import com.weldavo.instazoom.App;

/**
 * Thin wrapper over android.util.Log that writes only while App.DEBUG is set.
 */
public class Log {

	/**
	 * With DEBUG off nothing is written, though callers still build the message.
	 */
	public static void d(String tag, String msg) {
		if (App.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (App.DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}
}
