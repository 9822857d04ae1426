// Stand-in for the media library core (not served by a registry): a pipeline's output.
package org.almenex.core;

public interface OutputNode {
}
