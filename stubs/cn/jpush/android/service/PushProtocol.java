// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// the native calls that write packets to the push server. No push server is reached here: the
// calls only log what would be sent.
package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

final class PushProtocol
{
	static void IMProtocol(long connection, byte[] data, int flag)
	{
		Logger.d("PushProtocol", "IM packet of " + data.length + " bytes on " + connection);
	}

	static void TagAlias(long connection, long sessionId, int heartbeatInterval, long currentTime, long appId, String data)
	{
		Logger.d("PushProtocol", "tag/alias " + sessionId + " on " + connection);
	}

	static void HbJPush(long connection, long sessionId, int heartbeatInterval, long currentTime, short loginFlag)
	{
		Logger.d("PushProtocol", "heartbeat " + sessionId + " on " + connection);
	}
}
