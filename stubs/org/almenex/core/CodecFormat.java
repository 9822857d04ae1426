// Stand-in for the media library core (not served by a registry): a codec's format.
package org.almenex.core;

public abstract class CodecFormat extends MediaFormat {
}
