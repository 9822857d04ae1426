// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// a packet that sets the device's tags and alias.
package cn.jpush.protocol.packet.model;

public class TagAliasPacket extends Packet
{
	private final String data;

	public TagAliasPacket(long sessionId, String data)
	{
		super(10, sessionId);
		this.data = data;
	}

	public String getData()
	{
		return data;
	}
}
