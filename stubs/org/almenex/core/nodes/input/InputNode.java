// Stand-in for the media library core (not served by a registry): a pipeline's input.
package org.almenex.core.nodes.input;

public interface InputNode {
}
