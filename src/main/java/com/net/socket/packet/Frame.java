/*
 * Holds a copied byte payload, optional tag, extra and footer arrays kept as passed, and an id
 * from a counter shared by every frame.
 */
package com.net.socket.packet;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class Frame
{
	private static final AtomicInteger counter = new AtomicInteger();
	
	private final int id;
	private String name;
	private byte[] data;
	private byte[] tag;
	private byte[] extra;
	private byte[] footer;

	private boolean flag;

	public Frame(byte[] data, boolean flag)
	{
		// Atomic, so frames built concurrently get distinct ids.
		this.id = counter.getAndIncrement();
		
		 this.data = Arrays.copyOf(data, data.length);
		 this.flag = flag;
	}

	public Frame setExtra(byte[] extra)
	{
		this.extra = extra;
		return this;
	}

	public Frame setFooter(byte[] footer)
	{
		this.footer = footer;
		return this;
	}

	public Frame setTag(byte[] tag)
	{
		this.tag = tag;
		return this;
	}

	public void encodeWith(String charsetName)
	{
		if(this.getName() != null) 
		{
			// With a null name nothing changes; otherwise Codec's encoding of the name replaces
			// the payload.
			this.data = com.net.socket.util.Codec.encode(this.getName(), charsetName);
		}
	}

	public byte[] getData()
	{
		return this.data;
	}

	public String getName()
	{
		return this.name;
	}
}
