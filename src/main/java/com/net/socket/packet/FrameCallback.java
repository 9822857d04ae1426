/*
 * Events for a Frame handled under a Request: start, progress with a speed, success and failure.
 */
package com.net.socket.packet;

import com.net.socket.Request;

public interface FrameCallback
{
	void onStart(Request request, Frame frame);

	void onProgress(Request request, Frame frame, float progress, int speed);

	void onSuccess(Request request, Frame frame);

	void onFailure(Request request, Frame frame);
}
