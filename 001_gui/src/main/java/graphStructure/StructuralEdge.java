package graphStructure;

/**
 * Joins an element to its parent element; it is the only place where the child learns its parent.
 */
public class StructuralEdge extends Edge {
	public StructuralEdge(ElementVertex parent, ElementVertex child) {
		super(parent, child);
		parent.addEdge(this);
		child.addEdge(this);
		child.parent = parent;
	}
}
