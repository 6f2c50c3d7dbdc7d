/*
 * Forwards each call's tag and message unchanged to android.util.Log and returns that call's
 * result, the number of bytes written.
 */
package com.lorletia.shotnote;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class Log {

	public static int v(String tag, String msg) {
		return android.util.Log.v(tag, msg);
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
