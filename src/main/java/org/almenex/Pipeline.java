package org.almenex;

import org.almenex.core.OutputNode;
import org.almenex.core.nodes.input.InputNode;

/**
 * Holds one input and one output node; only the output can be read back.
 */
public interface Pipeline {
	
	/**
	 * Sets input
	 * @param input input node
	 */
	void setInput(InputNode input);
	
	/**
	 * Sets output
	 * @param output output node
	 */
	void setOutput(OutputNode output);

	/**
	 * Gets output
	 * @return output node
	 */
	OutputNode getOutput();
	
}
