/*
 * Static wrappers forward each call to the matching android.util.Log method, with tag constants
 * for callers such as the free-space query in Files. No state is shared beyond one enabled flag,
 * which every method checks first. Every method that takes a message also drops the call when that
 * message is null, so callers can pass possibly null text without checking it.
 */
package tv.bitx.util;

import android.util.Log;

/**
 * Logging utility for the application. Any call to any Log method in the
 * android.util.Log should go through this class.
 * 
 */
public class BitXLog
{
	/**
	 * Shared switch read by every method before logging; false silences all output.
	 */
	private static boolean enabled = true;
	
	// Tags used for logging.
	public static final String BITMAP_CACHE_TAG = "bitmapCache";
	public static final String TORRENT_RESOLVE_TAG = "torrentResolve";
	public static final String STORAGE_RESOLVE_TAG = "storageResolve";
	public static final String SUBTITLES_TAG = "subtitles";
	
	public static void i(String tag, String msg)
	{
		if (enabled && msg != null)
			Log.i(tag, msg);
	}
	
	public static void e(String tag, String msg)
	{
		if (enabled && msg != null)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable throwable)
	{
		if (enabled && msg != null)
			Log.e(tag, msg, throwable);
	}

	public static void w(String tag, String msg)
	{
		if (enabled && msg != null)
			Log.w(tag, msg);
	}
	
	/**
	 * The only variant with no message, so only the enabled flag gates it and the throwable is
	 * passed straight to Log.w.
	 */
	public static void w(String tag, Throwable t)
	{
		if (enabled)
		{
			Log.w(tag, t);
		}
	}

	public static void w(String tag, String msg, Throwable throwable)
	{
		if (enabled && msg != null)
			Log.w(tag, msg, throwable);
	}

	public static void d(String tag, String msg)
	{
		if (enabled && msg != null)
			Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable throwable)
	{
		if (enabled && msg != null)
			Log.d(tag, msg, throwable);
	}

	public static void v(String tag, String msg)
	{
		if (enabled && msg != null)
			Log.v(tag, msg);
	}
}
