// Stand-in for the media library core (not served by a registry): a source of media and the engine that reads it.
package org.almenex.core;

public interface MediaSource {

	Engine getEngine();
}
