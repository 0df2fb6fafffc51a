package graphStructure;

/**
 * A path of edge letters that links two elements, with the similarity it brings; its distance is
 * the number of edges in the path.
 */
public class PathRule {
	public String path;
	public String fullPathRule;
	private int iteration;
	private double sim;
	private MatchEdge dynamicEdge;

	public PathRule(String path, String fullPath, int iteration) {
		this.path = path;
		this.fullPathRule = fullPath;
		this.iteration = iteration;
	}

	public PathRule(String path, String fullPath, int iteration, double sim) {
		this(path, fullPath, iteration);
		this.sim = sim;
	}

	public int getDistance() {
		return path.length();
	}

	public double getSim() {
		return sim;
	}

	public void setSim(double sim) {
		this.sim = sim;
	}

	public void setDynamicEdge(MatchEdge dynamicEdge) {
		this.dynamicEdge = dynamicEdge;
	}
}
