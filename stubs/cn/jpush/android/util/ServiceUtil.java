// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// sends an action with its extras to the app's own receivers.
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ServiceUtil
{
	public static void sendAction(Context context, String action, Bundle extras)
	{
		context.sendBroadcast(new Intent(action).putExtras(extras).setPackage(context.getPackageName()));
	}
}
