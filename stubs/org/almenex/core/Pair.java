// Stand-in for the media library core (not served by a registry): two values held together.
package org.almenex.core;

public class Pair<A, B> {

	public final A first;

	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
