// Stand-in for the media library core (not served by a registry): a packet that filters match.
package org.almenex.core;

public interface Packet {
}
