// Stand-in for the media library core (not served by a registry): where a stage's messages are posted.
package org.almenex.core;

public interface Notifier {

	void post(MessageType type, int trackId);

	void clear();
}
