package com.ralnotor.reader.utils;

import android.util.Log;

/**
 * Static facade over android.util.Log. Debug and info lines are written only when
 * Config.isDebugEnabled(); errors are always written.
 */
public final class RALNOTORLogger {

	/**
	 * Set while this thread asks Config for the debug switch, so that a line logged while Config
	 * is loading does not load it again.
	 */
	private static final ThreadLocal<Boolean> checking = new ThreadLocal<Boolean>();

	private RALNOTORLogger() {
	}

	public static void d(String tag, String msg) {
		if (isDebug()) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (isDebug()) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	/**
	 * The debug switch; true while Config is loading or when it cannot be read.
	 */
	private static boolean isDebug() {
		// A nested call on this thread, such as Config logging while it loads, returns true
		// instead of asking Config again.
		if (checking.get() != null) {
			return true;
		}
		checking.set(Boolean.TRUE);
		try {
			return Config.isDebugEnabled();
		} catch (RuntimeException e) {
			// If Config cannot be read, lines are logged.
			return true;
		} finally {
			// Removed in finally, so the flag never stays set after an exception.
			checking.remove();
		}
	}
}
