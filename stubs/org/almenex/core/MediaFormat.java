// Stand-in for the media library core (not served by a registry): a format as integer settings by
// key. Reading a key that was never set throws NullPointerException.
package org.almenex.core;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaFormat {

	private final Map<String, Integer> values = new HashMap<String, Integer>();

	public void setInteger(String key, int value) {
		values.put(key, value);
	}

	public int getInteger(String key) {
		return values.get(key);
	}
}
