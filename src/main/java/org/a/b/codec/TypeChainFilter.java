/*
 * Matches a packet against one class and each of its frames against a list of classes.
 * matchesSingle wraps its lone frame in a list and delegates to matchesAll.
 */
package org.a.b.codec;

import java.util.Collection;
import java.util.LinkedList;

import org.almenex.core.Frame;
import org.almenex.core.PacketFilter;
import org.almenex.core.Packet;

class TypeChainFilter implements PacketFilter {

	Class type;
	
	TypeList types;
	
	public TypeChainFilter(Class t, TypeList types) {
		this.type = t;
		this.types = types;
	}

	@SuppressWarnings("unchecked")
	public static TypeChainFilter of(Class t, TypeList types) {
		
		return new TypeChainFilter(t, types);
	}
	
	
	@Override
	public boolean matchesSingle(Collection<Packet> packets, Frame frame) {
		// Any packet count other than one is rejected before the packet is read from the iterator.
		if(packets.size() != 1) return false;
		Collection<Frame> frames = new LinkedList<Frame>();
		frames.add(frame);
		return matchesAll(packets.iterator().next(), frames);
	}

	@Override
	public boolean matchesAll(Packet packet, Collection<Frame> frames) {
		// Once the packet type matches, an empty frames collection passes, while any frame fails
		// if types lists no classes.
		if(!type.isInstance(packet)) return false;
		// every frame must be an instance of at least one of the listed types
		for(Frame f: frames) {
			boolean isType = false;
			for(Class c: types.getTypes()) {
				isType = c.isInstance(f);
				if(isType) break;
			}
			if(!isType) {
				return false;
			}
		}
		return true;
	}
}
