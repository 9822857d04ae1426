/*
 * Tests the pipeline steps PullStep and FormatChangeStep and the TypeChainFilter and
 * TypePairMatcher predicates. A single Part class plays sink, video codec, track cursor and
 * session at once. It reports track 7, acts as its own notifier and appends each call to one
 * shared log as name.call. The step tests compare that log with the exact expected call order. The
 * filter tests pass small marker Packet and Frame classes to see which combinations are accepted.
 */
package org.a.b.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.almenex.core.Codec;
import org.almenex.core.TrackCursor;
import org.almenex.core.Frame;
import org.almenex.core.MediaFormat;
import org.almenex.core.MessageType;
import org.almenex.core.Notifier;
import org.almenex.core.Packet;
import org.almenex.core.Sample;
import org.almenex.core.Session;
import org.almenex.core.Sink;
import org.almenex.core.VideoCodec;
import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

public class CodecStepsTest {

	/**
	 * Shared by all Parts, so calls on different parts interleave in one ordered trace.
	 */
	private final List<String> log = new ArrayList<String>();

	/**
	 * A format whose toString is its name, so log entries show which format was passed.
	 */
	static class Format extends MediaFormat {
		final String name;

		Format(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Plays sink, video codec, cursor and session, each its own notifier, logging every call on track 7. */
	class Part implements Sink, VideoCodec, TrackCursor, Session, Notifier {
		final String name;
		/**
		 * Samples that poll hands out in order, after which it returns null.
		 */
		final Queue<Sample> samples = new ArrayDeque<Sample>();
		/**
		 * The starting output format, named out, which adjustFormat receives in the rebind test.
		 */
		MediaFormat output = new Format("out");

		Part(String name, Sample... samples) {
			this.name = name;
			this.samples.addAll(Arrays.asList(samples));
		}

		void log(Object call) {
			log.add(name + "." + call);
		}

		public Notifier getNotifier() { return this; }
		public void post(MessageType type, int trackId) { log("post " + type + " " + trackId); }
		public void clear() { log("clear"); }
		public int getTrackId() { return 7; }
		public void clearBuffer() { log("clearBuffer"); }
		public void setInputFormat(MediaFormat format) { log("setInputFormat " + format); }
		public MediaFormat getOutputFormat() { return output; }
		public void setOutputFormat(MediaFormat format) { output = format; log("setOutputFormat " + format); }
		public void configure() { log("configure"); }
		public void start() { log("start"); }
		public void stop() { log("stop"); }
		public void selectTrack(int trackId) { log("selectTrack " + trackId); }
		/**
		 * Returns a new format named adjusted whatever the input, so later entries show the
		 * adjusted value being passed on.
		 */
		public MediaFormat adjustFormat(MediaFormat format) { log("adjustFormat " + format); return new Format("adjusted"); }
		/**
		 * Returns 3 for every call, which the rebind test expects in selectTrack and connectTrack.
		 */
		public int addTrack(MediaFormat format) { log("addTrack " + format); return 3; }
		public void connectTrack(int trackIndex, int sinkTrackId) { log("connectTrack " + trackIndex + " " + sinkTrackId); }
		/**
		 * ArrayDeque.poll returns null when the queue is empty; this is the dry case that makes
		 * PullStep ask for more data.
		 */
		public Sample poll() { return samples.poll(); }
		public void commit(Sample sample) { log("commit " + sample.getFormat()); }
		public void advance() { log("advance"); }
		public void setAudioParameters(int sampleRate, int channelCount) { }
		public void accept(Sample sample) { log("accept " + sample.getFormat()); }
	}

	@Test
	public void pullStepHandsOnSamplesAdvancesPastRealOnesAndAsksForMoreWhenDry() {
		Part session = new Part("session");
		Part cursor = new Part("cursor", new Sample(new Format("a")), Sample.empty());
		PullStep step = new PullStep(session, cursor);
		// The expected log shows three cases. A real sample a is accepted, committed and advanced
		// past. An empty sample, whose format logs as null, is accepted and committed without an
		// advance. Once poll returns null, HasData is posted, the buffer is cleared and NeedData
		// is posted.
		step.step();
		step.step();
		step.step();
		assertEquals(Arrays.asList(
				"session.post NextPair 7", "session.accept a", "cursor.commit a", "cursor.advance",
				"session.post NextPair 7", "session.accept null", "cursor.commit null",
				"session.post HasData 7", "cursor.clearBuffer", "cursor.post NeedData 7"), log);
	}

	@Test
	public void formatChangeRebindsAVideoCodecToAPlainSink() {
		Part codec = new Part("codec");
		Part sink = new Part("sink");
		// With a sample supplied, the sink takes the sample's format in, stops, takes the
		// codec-adjusted output format, restarts and selects track 7. The codec then adds that
		// format as track 3 and connects it to sink track 7.
		new FormatChangeStep(codec, sink, () -> new Sample(new Format("in"))).step();
		assertEquals(Arrays.asList("sink.setInputFormat in", "sink.stop", "codec.adjustFormat out",
				"sink.setOutputFormat adjusted", "sink.configure", "sink.start", "sink.selectTrack 7",
				"codec.addTrack adjusted", "codec.selectTrack 3", "codec.connectTrack 3 7", "codec.start"), log);
	}

	@Test
	public void formatChangeWithoutSampleResetsTheSinkAndOtherCodecsAreLeftAlone() {
		Part codec = new Part("codec");
		Part sink = new Part("sink");
		// A supplier that returns null takes the reset path: OutputFormatChanged is posted on the
		// codec's notifier, then the sink is cleared, its buffer emptied and NeedData posted.
		new FormatChangeStep(codec, sink, () -> null).step();
		assertEquals(Arrays.asList("codec.post OutputFormatChanged 7", "sink.clear", "sink.clearBuffer",
				"sink.post NeedData 7"), log);
		log.clear();
		// A plain Codec that is not a VideoCodec, even with a Part as its notifier, produces no
		// logged call.
		Codec audio = new Codec() {
			public Notifier getNotifier() { return codec; }
			public MediaFormat adjustFormat(MediaFormat format) { return format; }
		};
		new FormatChangeStep(audio, sink, () -> null).step();
		assertEquals(Collections.emptyList(), log);
	}

	/**
	 * Empty marker types: the filters look only at their classes.
	 */
	static class Audio implements Packet { }
	static class Video implements Packet { }
	static class Pcm implements Frame { }
	static class Yuv implements Frame { }

	@Test
	public void chainFilterWantsOnePacketOfItsTypeAndFramesOfListedTypes() {
		TypeChainFilter filter = TypeChainFilter.of(Audio.class, new TypeList(Pcm.class, Yuv.class));
		// One Audio packet with a Yuv frame passes matchesSingle, while two packets fail even with
		// a listed frame type.
		assertTrue(filter.matchesSingle(Arrays.<Packet>asList(new Audio()), new Yuv()));
		assertFalse(filter.matchesSingle(Arrays.<Packet>asList(new Audio(), new Audio()), new Pcm()));
		// matchesAll accepts an empty frame list for the right packet type. It rejects a Video
		// packet, and it rejects a Yuv frame when only Pcm is listed.
		assertTrue(filter.matchesAll(new Audio(), Collections.<Frame>emptyList()));
		assertFalse(filter.matchesAll(new Video(), Arrays.<Frame>asList(new Pcm())));
		assertFalse(TypeChainFilter.of(Audio.class, new TypeList(Pcm.class))
				.matchesAll(new Audio(), Arrays.<Frame>asList(new Pcm(), new Yuv())));
	}

	@Test
	public void pairMatcherWantsExactlyOnePairOfItsTypesThatItAccepts() {
		TypePairMatcher<Audio, Pcm> matcher = TypePairMatcher.of(Audio.class, Pcm.class);
		assertTrue(matcher.matchesSingle(Arrays.<Packet>asList(new Audio()), new Pcm()));
		assertFalse(matcher.matchesSingle(Arrays.<Packet>asList(new Audio()), new Yuv()));
		// Two Pcm frames fail matchesAll, so the matcher requires exactly one pair.
		assertFalse(matcher.matchesAll(new Audio(), Arrays.<Frame>asList(new Pcm(), new Pcm())));
		assertFalse(matcher.matchesAll(new Video(), Arrays.<Frame>asList(new Pcm())));
		// Making accepts return false fails even a correctly typed Audio and Pcm pair, so a pair
		// must pass both the type checks and accepts.
		TypePairMatcher<Audio, Pcm> refusing = new TypePairMatcher<Audio, Pcm>(Audio.class, Pcm.class) {
			@Override
			protected boolean accepts(Packet packet, Frame frame) {
				return false;
			}
		};
		assertFalse(refusing.matchesAll(new Audio(), Arrays.<Frame>asList(new Pcm())));
	}
}
