/*
 * Pairs a neighbour's name with a weight, both public and mutable.
 */
package similarity;

public class WeightedNeighbour {
	public String neighbour;
	public double weight;

	public WeightedNeighbour(String neighbour, double weight) {
		this.neighbour = neighbour;
		this.weight = weight;
	}
}
