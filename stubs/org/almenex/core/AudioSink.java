// Stand-in for the media library core (not served by a registry): a sink of audio samples.
package org.almenex.core;

public interface AudioSink extends Sink {
}
