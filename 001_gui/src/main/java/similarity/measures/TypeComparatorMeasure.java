/*
 * Scores two element vertices with 0.5 divided by the edge count of the first one's restriction
 * vertex, but only when their types are equal and non-empty and both restriction vertices exist
 * with equal labels; otherwise the score is 0.0.
 */
package similarity.measures;

import graphStructure.ElementVertex;
import graphStructure.Vertex;

import similarity.NumericalSimMeasure;

public class TypeComparatorMeasure extends NumericalSimMeasure{

	public TypeComparatorMeasure(){
	}
	

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		String type1 = ((ElementVertex)ev1).getType();
		String type2 = ((ElementVertex)ev2).getType();
		if(! type1.equals("") && type1.equals(type2) ){
			Vertex rv1 = ev1.searchRestrictionVertex();
			Vertex rv2 = ev2.searchRestrictionVertex();
			if(rv1 != null && rv2 != null && rv1.label.equals(rv2.label)){
			// A restriction vertex with four edges gives 0.125.
			return 0.5/rv1.edgesList.size();
			}
		}	
		return 0.0;
	}

}
