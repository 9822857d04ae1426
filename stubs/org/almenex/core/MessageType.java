// Stand-in for the media library core (not served by a registry): the messages its steps post.
package org.almenex.core;

public enum MessageType {
	OutputFormatChanged, NeedData, HasData, NextPair
}
