// Stand-in for the media library core (not served by a registry): a rule on which packets and frames connect.
package org.almenex.core;

import java.util.Collection;

public interface PacketFilter {

	boolean matchesSingle(Collection<Packet> packets, Frame frame);

	boolean matchesAll(Packet packet, Collection<Frame> frames);
}
