// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// hands messages to the connection's handler.
package cn.jpush.android.helpers;

import android.os.Message;

public class ConnectingHelper
{
	private static short imLoginFlag;

	public static void sendConnectionToHandler(Message message, long delay)
	{
		message.getTarget().sendMessageDelayed(message, delay);
	}

	public static short getIMLoginFlag()
	{
		return imLoginFlag;
	}
}
