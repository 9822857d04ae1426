package com.net.socket.packet;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A Reader used only for its byte methods; char reads throw. All stream access is serialized on
 * the lock handed to super, which is the stream itself.
 */
public class SocketInputReader extends Reader
{
	private InputStream stream;

	public SocketInputReader(InputStream stream)
	{
		super(stream);
		
		this.stream = stream;
	}

	private boolean isOpen()
	{
		return this.stream != null;
	}
	
	/**
	 * Check whether the remote message has bytes available.
	 * @return - true if message is readable, otherwise false.
	 */
	@Override
	public boolean ready() throws IOException
	{
		boolean readable = false;
		
		synchronized (lock) {
			if(this.isOpen())
			{
				try 
				{
					// An IOException from available() is swallowed and reported as not ready.
					readable = this.stream.available() > 0;
				} 
				catch (IOException e) 
				{
				}
			}
			else
			{
				throw new IOException("InputStreamReader is closed");
			}
		}
		
		return readable;
	}
	
	/**
	 * Reads byte by byte until limit appears or the stream ends. The terminator is dropped unless
	 * inTerminator is true.
	 */
	public byte[] readUntil(byte[] limit, boolean inTerminator) throws IOException
	{
		// A null or empty terminator returns null without reading.
		if(limit == null || limit.length <= 0)
		{
			return null;
		}
		
		synchronized (lock)
		{
			if(this.isOpen())
			{
				try 
				{
					ArrayList<Byte> list = new ArrayList<Byte>();
					int b = 0;
					boolean found = false;
					while(!found && -1 != (b = this.stream.read()))
					{
						list.add((byte)b);
						// Found when the last limit.length bytes read equal the terminator, so a
						// partial match followed by the full one is still seen.
						found = list.size() >= limit.length;
						for(int i = 0; found && i < limit.length; i++)
						{
							found = list.get(list.size() - limit.length + i) == limit[i];
						}
					}
					
					// Null when the stream was already at its end.
					if(list.size() == 0)
					{
						return null;
					}
					
					// With a 2-byte limit and 10 bytes collected, 8 are returned when the
					// terminator is excluded. A stream that ends first returns all it gave.
					int realsize = list.size() - (inTerminator || !found ? 0 : limit.length);
					byte [] data = new byte[realsize];
					Iterator<Byte> iterator = list.iterator();
					for(int i = 0; i < realsize; i++)
					{
						data[i] = iterator.next().byteValue();
					}
					
					return data;
				} 
				catch (IOException e) 
				{
				}
			}
			else
			{
				throw new IOException("InputStreamReader is closed");
			}
		}
		
		// Reached only after a read error, which is reported as null rather than thrown.
		return null;
	}
	
	public byte[] readBytes(int length) throws IOException
	{
		byte [] data = null;
		
		// automatically return null if size is less then or equal to zero
		if(length <= 0)
		{
			return null;
		}
		
		synchronized (lock) {
			if(this.isOpen())
			{
				int nRead = 0, nTotal = 0;
				
				try
				{
					data = new byte[length];
					
					// keep reading until the stream ends or the buffer is full
					while(nRead != -1 && nTotal < length)
					{
						// read may return fewer bytes than asked for, so the loop continues from
						// nTotal.
						nRead = this.stream.read(data, nTotal, length - nTotal);
						nTotal += nRead;
					}
				} 
				catch (IOException e) 
				{
					data = null;
				}
				
				// validate the data size
				if(nTotal != length)
				{
					// A short read yields null, never a partial buffer.
					data = null;
				}
			}
			else
			{
				throw new IOException("InputStreamReader is closed");
			}
		}
		
		return data;
	}
	
	@Override
	public void close() throws IOException
	{
		// Closes under the lock so an in-progress read finishes first. Later reads throw, and a
		// second close does nothing.
		synchronized (lock) {
			if(this.stream != null)
			{
				this.stream.close();
				this.stream = null;
			}
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException 
	{
		throw new IOException("read() is not support for SocketInputReader, try readBytes().");
	}
}
