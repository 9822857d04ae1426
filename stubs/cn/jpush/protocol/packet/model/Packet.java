// Stand-in for an internal of the JPush push SDK (closed, with a native part; not served by a registry):
// a packet with its header, written as its header fields by encode.
package cn.jpush.protocol.packet.model;

import java.nio.ByteBuffer;

public class Packet
{
	private final int type;

	private final Header header;

	private int heartbeatInterval;

	private long currentTime;

	public Packet(int type, long sessionId)
	{
		this.type = type;
		this.header = new Header(sessionId);
	}

	public Header getHeader()
	{
		return header;
	}

	public int getType()
	{
		return type;
	}

	public void setHeartbeatInterval(int heartbeatInterval)
	{
		this.heartbeatInterval = heartbeatInterval;
	}

	public void setCurrentTime(long currentTime)
	{
		this.currentTime = currentTime;
	}

	public byte[] encode()
	{
		return ByteBuffer.allocate(24).putInt(type).putLong(header.getSessionId()).putInt(heartbeatInterval)
				.putLong(currentTime).array();
	}

	@Override
	public String toString()
	{
		return "Packet{type=" + type + ", sessionId=" + header.getSessionId() + "}";
	}

	public static class Header
	{
		private final Long sessionId;

		Header(long sessionId)
		{
			this.sessionId = sessionId;
		}

		public Long getSessionId()
		{
			return sessionId;
		}
	}
}
