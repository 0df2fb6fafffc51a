/*
 * Gives every vertex pair a score of 0; DTLearner uses it for False leaves.
 */
package learning;

import graphStructure.Vertex;

import similarity.NumericalSimMeasure;

public class FalseMeasure extends NumericalSimMeasure {

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		return 0.;
	}

}
