/*
 * Links an element to a context vertex, registered on both ends.
 */
package graphStructure;

public class ContextEdge extends Edge {
	public ContextEdge(ElementVertex ev, Vertex v) {
		super(ev, v);
		ev.addEdge(this);
		v.addEdge(this);
	}
}
