package com.net.socket.packet;

import com.net.socket.Request;

/**
 * Request-level events: start, a Reply-carrying response, or an error.
 */
public interface RequestListener
{
	void onStart(Request request);

	void onResponse(Request request, Reply reply);

	void onError(Request request);
}
