/*
 * Measures whose result is a number: computeSim renders computeSimScore as text, and the possible
 * values are reported as NUMERIC.
 */
package similarity;

import graphStructure.Vertex;

public abstract class NumericalSimMeasure extends SimMeasure {


	public String computeSim(Vertex ev1, Vertex ev2) {
		return computeSimScore(ev1, ev2)+"";
	}
		
	public abstract double computeSimScore(Vertex ev1, Vertex ev2);


	public String getPossibleValues() {
		return "NUMERIC";
	}

}
