/*
 * Connects an element to one of its token vertices, registered on both ends.
 */
package graphStructure;

public class TokenEdge extends Edge {
	public TokenEdge(Vertex v1, Vertex v2) {
		super(v1,v2);
		v1.addEdge(this);
		v2.addEdge(this);
	}
}
