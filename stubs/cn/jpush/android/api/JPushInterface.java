// Stand-in for the JPush push SDK's entry point (closed SDK with a native part, not served by a registry).
// It does not reach any push server: init makes a registration id on this machine and keeps it in the
// app's preferences, so the id stays the same across starts.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface
{
	private static boolean debugMode;

	public static void setDebugMode(boolean debug)
	{
		debugMode = debug;
	}

	public static void init(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		if (!prefs.contains("registration_id"))
			prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).apply();
		if (debugMode)
			Log.d("JPush", "registration id " + getRegistrationID(context));
	}

	/** The id made by init, or "" before init has run on this machine. */
	public static String getRegistrationID(Context context)
	{
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registration_id", "");
	}
}
