/*
 * Events for a Reply handled under a Request: start, progress with a speed, success and failure.
 */
package com.net.socket.packet;

import com.net.socket.Request;

public interface TransferCallback
{
	void onStart(Request request, Reply reply);
	
	void onProgress(Request request, Reply reply, float progress, int speed);
	
	void onSuccess(Request request, Reply reply);
	
	void onFailure(Request request, Reply reply);
}
