/*
 * Scores two element vertices by how many of their context descriptor strings match, at a quarter
 * point per matching pair, with no upper bound.
 */
package similarity.measures;

import graphStructure.ElementVertex;
import graphStructure.Vertex;

import java.util.ArrayList;

import similarity.NumericalSimMeasure;

public class DescriptionContext extends NumericalSimMeasure {

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {

		// Both arguments must be ElementVertex instances; any other Vertex makes the cast throw
		// ClassCastException.
		ElementVertex e1 = (ElementVertex) ev1;
		ElementVertex e2 = (ElementVertex) ev2;
		
		int nbCommonKeywords = numberOfCommonKeywords(e1.getContextDescriptors(),
													  e2.getContextDescriptors());
		
		// Three matching pairs give 0.75 and five give 1.25, so the score can exceed 1.
		return nbCommonKeywords * 0.25;
	}
	
	private int numberOfCommonKeywords(ArrayList<String> desc1, ArrayList<String> desc2){
		int commonKeywords = 0;
		
		// Every equal pair across the two lists counts, so duplicates multiply: ["a","a"] against
		// ["a","a"] yields 4.
		for(int i = 0; i < desc1.size(); i++)
			for(int j = 0; j < desc2.size(); j++)
				if(desc1.get(i).equals(desc2.get(j)))
					commonKeywords++;
		
		return commonKeywords;
	}

}
