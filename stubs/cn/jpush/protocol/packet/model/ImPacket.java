// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// a packet of a push message of a given type.
package cn.jpush.protocol.packet.model;

public class ImPacket extends Packet
{
	private final Content content;

	public ImPacket(long sessionId, int msgType)
	{
		super(100, sessionId);
		content = new Content(msgType);
	}

	public Content getContent()
	{
		return content;
	}

	public static class Content
	{
		private final int msgType;

		Content(int msgType)
		{
			this.msgType = msgType;
		}

		public int getMsgType()
		{
			return msgType;
		}
	}
}
