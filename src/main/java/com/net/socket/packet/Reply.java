/*
 * Holds a parsed reply: an ok flag, the body, its decoded text and three header arrays, each
 * setter keeping the reference it is given and returning this for chaining.
 */
package com.net.socket.packet;

import java.util.Arrays;

public class Reply
{
	private boolean ok;

	private byte[] body;
	private String text;

	private byte[] header1;
	private byte[] lengthBytes;
	private byte[] header3;

	public Reply setBody (byte[] body)
	{
		this.body = body;
		return this;
	}

	public Reply setHeader1 (byte[] header)
	{
		this.header1 = header;
		return this;
	}

	public Reply setLengthBytes (byte[] lengthBytes)
	{
		this.lengthBytes = lengthBytes;
		return this;
	}

	public Reply setHeader3 (byte[] header)
	{
		this.header3 = header;
		return this;
	}

	public Reply setText (String text)
	{
		this.text = text;
		return this;
	}

	public Reply setOk (boolean ok)
	{
		this.ok = ok;
		return this;
	}

	public byte[] getBody ()
	{
		return body;
	}

	public String getText ()
	{
		return this.text;
	}

	public void setBodyText(String charsetName)
	{
		// Does nothing when the body is null; otherwise the text is the body decoded by Codec.
		if (this.getBody() != null)
		{
			this.setText(com.net.socket.util.Codec.decode(this.getBody(), charsetName));
		}
	}

	public boolean bodyEquals (byte[] body)
	{
		// Arrays.equals compares contents, so Packet.check, which passes a non-null expected body,
		// fails whenever the reply body is null.
		return Arrays.equals(this.getBody(), body);
	}
}
