/*
 * Gives 1.0 when the getLeafNode values of two element vertices are equal by ==, and 0.0
 * otherwise; arguments that are not ElementVertex fail the cast.
 */
package similarity.measures;

import graphStructure.ElementVertex;
import graphStructure.Vertex;

import similarity.NumericalSimMeasure;

public class LeafComparatorMeasure extends NumericalSimMeasure{
	
	public LeafComparatorMeasure(){}
	
	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		double similarity;
		
		if(((ElementVertex)ev1).getLeafNode() == ((ElementVertex)ev2).getLeafNode())//Both have the same leaf status
			similarity = 1.0;
		else
			similarity = 0.0;
		
		return similarity;
	}

}
