// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// the connection's settings and clock.
package cn.jpush.android;

public class ConnectionSettings
{
	// heartbeat interval in seconds
	private static int heartbeatInterval = 290;

	public static int getHeartbeatInterval()
	{
		return heartbeatInterval;
	}

	public static long getCurrentTime()
	{
		return System.currentTimeMillis();
	}
}
