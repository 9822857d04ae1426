// Stand-in for the media library core (not served by a registry): two values held together (nothing here makes or reads one).
package org.almenex.core;

public class Pair<A, B> {
}
