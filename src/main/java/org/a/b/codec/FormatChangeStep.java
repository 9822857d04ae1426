/*
 * Reconfigures a sink for the format of the next source sample and routes a newly added codec
 * track to it, acting only when the codec is a VideoCodec. A null poll instead posts
 * OutputFormatChanged on the codec notifier, then clears the sink notifier and buffer and posts
 * NeedData.
 */
package org.a.b.codec;

import org.almenex.core.Codec;
import org.almenex.core.MessageType;
import org.almenex.core.Sample;
import org.almenex.core.SampleSource;
import org.almenex.core.Sink;
import org.almenex.core.Stepper;
import org.almenex.core.VideoCodec;

/**
 * Applies the format of the next source sample to the sink and rebinds the
 * codec's track to the sink.
 */
class FormatChangeStep implements Stepper {

	protected Codec codec;

	protected Sink sink;

	public FormatChangeStep(Codec codec, Sink sink, SampleSource source) {
		super();
		this.codec = codec;
		this.sink = sink;
		this.source = source;
	}

	private SampleSource source;
	
	private void handleFormatChange() {
		codec.getNotifier().post(MessageType.OutputFormatChanged,
				sink.getTrackId());
		sink.getNotifier().clear();
		sink.clearBuffer();
		sink.getNotifier().post(MessageType.NeedData,
				sink.getTrackId());
	}
	
	@Override
	public void step() {
		if(codec instanceof VideoCodec) {
			Sample sample = this.source.poll();
			if (sample == null) {
				handleFormatChange();
				return;
			}
			sink.setInputFormat(sample.getFormat());
			// The sink is stopped between setting the input format and replacing its output format
			// with the codec-adjusted one, and is restarted only after configure.
			sink.stop();
			sink.setOutputFormat(codec.adjustFormat(sink.getOutputFormat()));
			sink.configure();
			sink.start();

			sink.selectTrack(sink.getTrackId());
			VideoCodec videoCodec = (VideoCodec) codec;
			// The codec selects and connects the index returned by addTrack, not the sink's track
			// id.
			int trackIndex = videoCodec.addTrack(sink.getOutputFormat());
			videoCodec.selectTrack(trackIndex);
			videoCodec.connectTrack(trackIndex, sink.getTrackId());
			videoCodec.start();
		}
	}
}
