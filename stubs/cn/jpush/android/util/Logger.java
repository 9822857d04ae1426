// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// its log, written to the Android log; the calls without text log nothing.
package cn.jpush.android.util;

import android.util.Log;

public class Logger
{
	public static void v()
	{
	}

	public static void d()
	{
	}

	public static void i()
	{
	}

	public static void w()
	{
	}

	public static void v(String tag, String text)
	{
		Log.v(tag, text);
	}

	public static void d(String tag, String text)
	{
		Log.d(tag, text);
	}

	public static void w(String tag, String text)
	{
		Log.w(tag, text);
	}
}
