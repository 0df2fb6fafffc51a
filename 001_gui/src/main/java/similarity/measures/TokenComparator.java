/*
 * Adds 0.1 divided by TokenVertex.getNbVertices() for each token vertex of the first vertex that
 * the second vertex's token list contains, so three shared tokens with a count of 30 score 0.01.
 */
package similarity.measures;

import graphStructure.TokenVertex;
import graphStructure.Vertex;

import java.util.ArrayList;
import java.util.List;

import similarity.NumericalSimMeasure;

public class TokenComparator extends NumericalSimMeasure {

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		List<TokenVertex> tokV1 = ev1.getTokenVertices();
		List<TokenVertex> tokV2 = ev2.getTokenVertices();
		List<TokenVertex> commonTokens= new ArrayList<TokenVertex>();
		for(TokenVertex tv : tokV1){
			// contains relies on equals, and a token repeated in the first list is counted once
			// per occurrence.
			if(tokV2.contains(tv))
				commonTokens.add(tv);
		}
		double sim = 0;
		for(TokenVertex comtv : commonTokens){
			sim+= 0.1 / TokenVertex.getNbVertices();
		}
		return sim;
	}

}
