package graphStructure;

/**
 * An edge between two vertices; subclasses register themselves on their ends. Its path letter is
 * the first letter of its class name (M, S, T, C, R), as Vertex.availablePaths spells them.
 */
public abstract class Edge {
	public Vertex vertex1;
	public Vertex vertex2;

	public Edge(Vertex v1, Vertex v2) {
		vertex1 = v1;
		vertex2 = v2;
	}

	public String convertEdgeToPath() {
		return getClass().getSimpleName().substring(0, 1);
	}

	public void printEdge() {
		System.out.println(this);
	}

	public String toString() {
		return getClass().getSimpleName() + " " + vertex1.label + " - " + vertex2.label;
	}
}
