// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// a packet waiting for its reply, with its timeout and the times it was sent.
package cn.jpush.android.service;

import cn.jpush.protocol.packet.model.Packet;

final class ConnectionTask
{
	final Packet packet;

	final int timeout;

	int retryCount = -1;

	ConnectionTask(Packet packet, int timeout)
	{
		this.packet = packet;
		this.timeout = timeout;
	}

	// counts a send; the first send is no retry
	void markSent()
	{
		retryCount++;
	}

	@Override
	public String toString()
	{
		return "ConnectionTask{" + packet + ", timeout=" + timeout + ", retryCount=" + retryCount + "}";
	}
}
