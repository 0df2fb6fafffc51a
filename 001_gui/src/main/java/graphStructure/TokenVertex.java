/*
 * A token vertex built from one string; adds nothing to Vertex.
 */
package graphStructure;

public class TokenVertex extends Vertex {
	public TokenVertex(String s) {
		super(s);
	}
}
