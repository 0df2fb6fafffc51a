/*
 * Gives every vertex pair a score of 1; DTLearner uses it for True leaves.
 */
package learning;

import graphStructure.Vertex;

import similarity.NumericalSimMeasure;

public class TrueMeasure extends NumericalSimMeasure {

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		return 1.;
	}

}
