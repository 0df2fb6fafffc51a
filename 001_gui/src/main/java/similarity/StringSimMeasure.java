/*
 * Lets label-based string measures score vertices by comparing the two vertices' label fields.
 */
package similarity;

import graphStructure.Vertex;

public abstract class StringSimMeasure extends NumericalSimMeasure {
	
	
	
	public abstract double computeSim(String label1, String label2);
	
	public double computeSimScore(Vertex ev1,Vertex ev2) {
		return computeSim(ev1.label, ev2.label);
	}

}
