/*
 * Holds the address and connect timeout that Request passes to Socket.connect; each setter returns
 * this for chaining, and copy() builds a new instance with the same three values. A timeout of 0
 * makes Socket.connect wait without limit.
 */
package com.net.socket.packet;

/**
 * Where a Request connects: host, port and the connect timeout in milliseconds.
 */
public class RequestInfo
{
	private String host;
	private int port;
	private int timeout;

	public RequestInfo copy()
	{
		return new RequestInfo().setHost(this.host).setPort(this.port).setTimeout(this.timeout);
	}

	public RequestInfo setHost(String host)
	{
		this.host = host;
		return this;
	}

	public RequestInfo setPort(int port)
	{
		this.port = port;
		return this;
	}

	public RequestInfo setTimeout(int timeout)
	{
		this.timeout = timeout;
		return this;
	}

	public String getHost()
	{
		return this.host;
	}

	public int getPort()
	{
		return this.port;
	}

	public int getTimeout()
	{
		return this.timeout;
	}
}
