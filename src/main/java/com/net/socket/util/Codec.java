package com.net.socket.util;

import java.nio.charset.Charset;

/**
 * Turns text into bytes and bytes into text in a named charset.
 */
public class Codec
{
	public static byte[] encode(String text, String charsetName)
	{
		return text.getBytes(Charset.forName(charsetName));
	}

	public static String decode(byte[] data, String charsetName)
	{
		return new String(data, Charset.forName(charsetName));
	}
}
