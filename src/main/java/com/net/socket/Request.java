/*
 * connect() builds a RequestBuilder from the request, frame and packet settings, creates a fresh
 * Socket and hands both to a new thread running talk(). talk() connects, posts onStart, and starts
 * the heartbeat thread in beat() when the packet is active. It then reads length-prefixed replies
 * until a read returns null or fails, posting onResponse for each. However the loop ends, talk()
 * closes the socket and posts onError; closing that socket is also what stops the heartbeat loop.
 */
package com.net.socket;

import android.os.Handler;
import android.os.Looper;

import com.net.socket.packet.Frame;
import com.net.socket.packet.FrameInfo;
import com.net.socket.packet.Packet;
import com.net.socket.packet.Reply;
import com.net.socket.packet.RequestBuilder;
import com.net.socket.packet.RequestInfo;
import com.net.socket.packet.RequestListener;
import com.net.socket.packet.SocketInputReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client. connect() snapshots the settings, connects on its own thread, sends the heartbeat
 * packet while it is active and reads replies by length. The listener is called on the main
 * thread: onStart once connected, onResponse for each reply, onError when the connection fails or
 * ends.
 */
public class Request
{
	private final RequestInfo requestInfo = new RequestInfo();
	private final FrameInfo frameInfo = new FrameInfo();
	private final Packet packet = new Packet();
	private String charsetName;
	private RequestListener listener;
	/**
	 * Volatile because connect() writes it on the caller's thread while disconnect() may read it
	 * from another.
	 */
	private volatile Socket socket;

	/**
	 * Every callback goes through this main-looper handler and is posted from the one talk thread,
	 * so for a connection onStart comes before any onResponse and onError comes last.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RequestInfo getRequestInfo()
	{
		return this.requestInfo;
	}

	public FrameInfo getFrameInfo()
	{
		return this.frameInfo;
	}

	public Packet getPacket()
	{
		return this.packet;
	}

	public void setCharsetName(String charsetName)
	{
		this.charsetName = charsetName;
	}

	public void setListener(RequestListener listener)
	{
		this.listener = listener;
	}

	public void connect()
	{
		final RequestBuilder builder = new RequestBuilder().withRequest(this.requestInfo).withFrame(this.frameInfo)
				.withPacket(this.packet);
		final Socket socket = new Socket();
		// Stored before the thread starts so disconnect() can close the socket even while it is
		// still connecting; Socket.connect then fails and talk() reports onError.
		this.socket = socket;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				talk(builder, socket);
			}
		}).start();
	}

	/**
	 * Closes the connection of the last connect(); the listener then gets onError.
	 */
	public void disconnect()
	{
		if (this.socket != null)
		{
			close(this.socket);
		}
	}

	private void talk(RequestBuilder builder, final Socket socket)
	{
		try
		{
			RequestInfo info = builder.getRequest();
			socket.connect(new InetSocketAddress(info.getHost(), info.getPort()), info.getTimeout());
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onStart(Request.this);
				}
			});
			if (builder.getPacket().isActive())
			{
				beat(socket, builder.getPacket());
			}
			SocketInputReader reader = new SocketInputReader(socket.getInputStream());
			FrameInfo frame = builder.getFrame();
			// The mode is checked on every pass; any mode other than AutoReadByLength skips
			// reading and goes straight to close and onError.
			while (frame.getReadMode() == FrameInfo.ReadMode.AutoReadByLength)
			{
				byte[] length = reader.readBytes(frame.getLengthSize());
				// With a lengthSize of 4 and a convertor returning 12, four bytes are read, then a
				// twelve-byte body.
				byte[] body = length == null ? null : reader.readBytes(frame.getLengthConvertor().toLength(frame, length));
				if (body == null)
				{
					break;
				}
				final Reply reply = new Reply().setLengthBytes(length).setBody(body);
				reply.setBodyText(this.charsetName);
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						listener.onResponse(Request.this, reply);
					}
				});
			}
		}
		catch (IOException | RuntimeException e)
		{
		}
		// Closing first makes socket.isClosed() true, which ends the heartbeat loop at its next
		// check.
		close(socket);
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onError(Request.this);
			}
		});
	}

	/**
	 * Sends the packet every timeout milliseconds until the socket closes; a failed write closes it.
	 */
	private void beat(final Socket socket, final Packet heartbeat)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					OutputStream out = socket.getOutputStream();
					while (!socket.isClosed())
					{
						Thread.sleep(heartbeat.getTimeout());
						out.write(new Frame(heartbeat.encode(), true).getData());
						out.flush();
					}
				}
				catch (IOException | InterruptedException e)
				{
					close(socket);
				}
			}
		}).start();
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
