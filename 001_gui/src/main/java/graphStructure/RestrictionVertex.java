/*
 * A restriction vertex built from one string; adds nothing to Vertex.
 */
package graphStructure;

public class RestrictionVertex extends Vertex {
	public RestrictionVertex(String s) {
		super(s);
	}
}
