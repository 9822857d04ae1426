// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// the state of the push connection.
package cn.jpush.android.service;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class ConnectionState
{
	// handle of the open connection, 0 while there is none
	static final AtomicLong connection = new AtomicLong();

	// true while a connection is being made
	static final AtomicBoolean connecting = new AtomicBoolean();
}
