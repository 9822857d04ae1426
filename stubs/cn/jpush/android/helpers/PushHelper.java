// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// there is no message inbox here and arrivals are only logged.
package cn.jpush.android.helpers;

import cn.jpush.android.util.Logger;

public class PushHelper
{
	public static boolean isInboxCached(int msgType)
	{
		return false;
	}

	public static void reportArrival(String appKey)
	{
		Logger.d("PushHelper", "arrival for " + appKey);
	}
}
