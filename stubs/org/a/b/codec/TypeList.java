// Stand-in for a piece of the media library (not served by a registry): the types a filter accepts.
package org.a.b.codec;

import java.util.Arrays;
import java.util.List;

class TypeList {

	private final List<Class> types;

	TypeList(Class... types) {
		this.types = Arrays.asList(types);
	}

	public Iterable<Class> getTypes() {
		return types;
	}
}
