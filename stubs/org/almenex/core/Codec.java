// Stand-in for the media library core (not served by a registry): a stage that changes formats.
package org.almenex.core;

public interface Codec {

	Notifier getNotifier();

	MediaFormat adjustFormat(MediaFormat format);
}
