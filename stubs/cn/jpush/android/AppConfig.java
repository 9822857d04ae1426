// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// the app's push settings.
package cn.jpush.android;

public class AppConfig
{
	public static String appKey;

	public static String category;

	public static long appId;
}
