/*
 * Describes a packet to send, as raw data or an encoder, and how to judge its reply, by a
 * validator or an expected body, with a timeout and a flag. copy makes a child whose parent is the
 * original, and encode and check hand getRoot to the encoder or validator, so those hooks see the
 * original packet rather than the copy.
 */
package com.net.socket.packet;

import java.util.Arrays;

public class Packet
{
	private byte[] data;
	private byte[] body;
	private PacketEncoder encoder;
	private PacketValidator validator;

	private long timeout;
	private boolean flag;

	private Packet parent;

	public Packet copy ()
	{
		Packet copied = new Packet();
		copied.setParent(this);
		copied.setData(this.getData());
		copied.setEncoder(this.getEncoder());
		copied.setBody(this.getBody());
		copied.setValidator(this.getValidator());
		copied.setTimeout(this.getTimeout());
		// The copy's flag is the source's isActive result, not its raw flag: a source with flag
		// true but timeout 0 yields a copy with flag false.
		copied.setFlag(this.isActive());
		return copied;
	}

	public Packet setData (byte[] data)
	{
		this.data = null;
		if (data != null)
		{
			this.data = Arrays.copyOf(data, data.length);
		}
		return this;
	}

	public Packet setFlag (boolean flag)
	{
		this.flag = flag;
		return this;
	}

	public Packet setEncoder (PacketEncoder encoder)
	{
		this.encoder = encoder;
		return this;
	}

	public Packet setValidator (PacketValidator validator)
	{
		this.validator = validator;
		return this;
	}

	public Packet setTimeout (long timeout)
	{
		this.timeout = timeout;
		return this;
	}

	public Packet setBody (byte[] body)
	{
		this.body = null;
		if (body != null)
		{
			this.body = Arrays.copyOf(body, body.length);
		}
		return this;
	}

	protected Packet setParent (Packet parent)
	{
		this.parent = parent;
		return this;
	}

	public Packet getRoot ()
	{
		// Goes up one level only, so a copy of a copy returns the first copy.
		return this.parent == null ? this : this.parent;
	}

	public byte[] getData ()
	{
		return this.data;
	}

	public boolean isActive ()
	{
		// True only with data or an encoder, a positive timeout and the flag set.
		return ! (this.getData() == null && this.getEncoder() == null) && this.getTimeout() > 0 && this.flag;
	}

	public byte[] getBody ()
	{
		return body;
	}

	public PacketValidator getValidator ()
	{
		return this.validator;
	}

	public PacketEncoder getEncoder ()
	{
		return this.encoder;
	}

	public long getTimeout ()
	{
		return timeout;
	}

	public byte[] encode ()
	{
		if (getEncoder() != null)
		{
			return getEncoder().encode(this.getRoot());
		}
		return getData();
	}

	/**
	 * Check legality on current packet's body or validator.
	 */
	public boolean check (Reply reply)
	{
		// A validator takes precedence over an expected body; with neither, no reply passes.
		if (this.getValidator() != null)
		{
			return this.getValidator().validate(this.getRoot(), reply);
		}
		else if (this.getBody() != null)
		{
			return reply.bodyEquals(this.getBody());
		}
		else
		{
			return false;
		}
	}

	public interface PacketEncoder
	{
		public byte[] encode (Packet packet);
	}

	public interface PacketValidator
	{
		public boolean validate (Packet packet, Reply reply);
	}
}
