/*
 * Collects request, packet, frame and URL settings, storing what copy() returns for the first
 * three.
 */
package com.net.socket.packet;

public class RequestBuilder
{
	private RequestInfo request;
	private FrameInfo frame;
	private Packet packet;
	private String url;

	public RequestBuilder withRequest (RequestInfo request)
	{
		this.request = request.copy();
		return this;
	}

	public RequestBuilder withPacket (Packet packet)
	{
		// The Packet copy owns its data and body arrays but shares the encoder and validator.
		this.packet = packet.copy();
		return this;
	}

	public RequestBuilder withFrame (FrameInfo frame)
	{
		this.frame = frame.copy();
		return this;
	}

	public RequestBuilder withUrl (String url)
	{
		this.url = url;
		return this;
	}

	public String getUrl ()
	{
		return this.url;
	}

	public RequestInfo getRequest ()
	{
		return request;
	}

	public FrameInfo getFrame ()
	{
		return this.frame;
	}

	public Packet getPacket ()
	{
		return this.packet;
	}
}
