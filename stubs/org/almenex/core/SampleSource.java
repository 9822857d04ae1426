// Stand-in for the media library core (not served by a registry): hands out samples, null when it has none.
package org.almenex.core;

public interface SampleSource {

	Sample poll();
}
