// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// names the SDK uses in its intents.
package cn.jpush.android.api;

public class ApiConstants
{
	public static String tagAliasAction = "cn.jpush.android.intent.TAG_ALIAS";
}
