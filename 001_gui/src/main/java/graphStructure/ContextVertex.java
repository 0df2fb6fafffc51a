/*
 * A context vertex built from one string; adds nothing to Vertex.
 */
package graphStructure;

public class ContextVertex extends Vertex {
	public ContextVertex(String s) {
		super(s);
	}
}
