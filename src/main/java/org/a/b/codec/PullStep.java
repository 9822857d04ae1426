/*
 * Moves one sample per step from a track cursor into a session, announcing each with NextPair on
 * the session notifier. A null poll instead posts HasData to the session and NeedData to the
 * cursor.
 */
package org.a.b.codec;

import org.almenex.core.TrackCursor;
import org.almenex.core.MessageType;
import org.almenex.core.Sample;
import org.almenex.core.Session;
import org.almenex.core.Stepper;

class PullStep implements Stepper {

	public PullStep(Session session, TrackCursor cursor) {
		super();
		this.session = session;
		this.cursor = cursor;
	}

	private Session session;

	private TrackCursor cursor;

	private void requestData() {
		session.getNotifier().post(MessageType.HasData, cursor.getTrackId());
		cursor.clearBuffer();
		cursor.getNotifier().post(MessageType.NeedData, cursor.getTrackId());
	}

	/**
	 * Hands the cursor's next sample to the session; asks for more data when
	 * the cursor has none.
	 */
	@Override
	public void step() {
		Sample sample = cursor.poll();

		if (sample == null) {
			requestData();
			return;
		}

		session.getNotifier().post(MessageType.NextPair, cursor.getTrackId());
		session.accept(sample);

		// Every sample handed over is committed, but the cursor advances only past samples not
		// equal to Sample.empty(), so an empty sample leaves the position unchanged.
		cursor.commit(sample);
		if (!sample.equals(Sample.empty())) {
			cursor.advance();
		}
	}
}
