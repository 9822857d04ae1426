// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// the server's reply to the packet of the same session id.
package cn.jpush.protocol.packet.model;

public class ReplyPacket extends Packet
{
	public ReplyPacket(int type, long sessionId)
	{
		super(type, sessionId);
	}
}
