/*
 * Matches exactly one packet with exactly one frame, checking each against its own class before
 * deferring to accepts for a further check.
 */
package org.a.b.codec;

import java.util.Collection;

import org.almenex.core.Frame;
import org.almenex.core.Packet;
import org.almenex.core.PacketFilter;

/**
 * match one packet and one frame (with optional accept method)
 * 
 *
 * @param <TLeft>	packet type
 * @param <TRight>	frame type
 */
class TypePairMatcher<TLeft, TRight> implements PacketFilter {
	
	private Class<TLeft> leftType;
	
	private Class<TRight> rightType;
	
	public TypePairMatcher(Class<TLeft> left, Class<TRight> right) {
		this.leftType = left;
		this.rightType = right;
	}
	
	public static <T1, T2> TypePairMatcher<T1, T2> of(Class<T1> left, Class<T2> right) {
		return new TypePairMatcher<T1, T2>(left, right);
	}
	
	private boolean matchesPair(Packet p, Frame f) {
		// Both instance checks must pass before accepts is called, so an override only sees pairs
		// of the two configured types.
		if(!(leftType.isInstance(p) && rightType.isInstance(f))) return false;
		return accepts(p, f);
	}
	
	@Override
	public boolean matchesSingle(Collection<Packet> packets, Frame frame) {
		if(packets.size() != 1) return false;
		return matchesPair(packets.iterator().next(), frame);
	}
	
	@Override
	public boolean matchesAll(Packet packet, Collection<Frame> frames) {
		// Unlike TypeChainFilter, any frame count other than one is rejected here.
		if(frames.size() != 1) return false;
		return matchesPair(packet, frames.iterator().next());
	}
	
	/**
	 * Returns true, so only the type checks decide a match unless a subclass overrides this to add
	 * a condition.
	 */
	protected boolean accepts(Packet packet, Frame frame) {
		return true;
	}
}
