/*
 * Links an element to a restriction vertex, registered on both ends.
 */
package graphStructure;

public class RestrictionEdge extends Edge {
	public RestrictionEdge(ElementVertex ev, Vertex v) {
		super(ev, v);
		ev.addEdge(this);
		v.addEdge(this);
	}
}
