package com.net.socket.packet;

/**
 * How replies are cut from the stream: a length field of getLengthSize() bytes, which the
 * convertor turns into the size of the body that follows.
 */
public class FrameInfo
{
	private ReadMode readMode;
	private int lengthSize;
	private LengthConvertor lengthConvertor;

	public FrameInfo copy()
	{
		return new FrameInfo().setReadMode(this.readMode).setLengthSize(this.lengthSize).setLengthConvertor(this.lengthConvertor);
	}

	public FrameInfo setReadMode(ReadMode readMode)
	{
		this.readMode = readMode;
		return this;
	}

	public FrameInfo setLengthSize(int lengthSize)
	{
		this.lengthSize = lengthSize;
		return this;
	}

	public FrameInfo setLengthConvertor(LengthConvertor lengthConvertor)
	{
		this.lengthConvertor = lengthConvertor;
		return this;
	}

	public ReadMode getReadMode()
	{
		return this.readMode;
	}

	public int getLengthSize()
	{
		return this.lengthSize;
	}

	public LengthConvertor getLengthConvertor()
	{
		return this.lengthConvertor;
	}

	public enum ReadMode
	{
		AutoReadByLength
	}

	public interface LengthConvertor
	{
		int toLength(FrameInfo frameInfo, byte[] lengthBytes);
	}
}
