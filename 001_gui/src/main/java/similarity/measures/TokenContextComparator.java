package similarity.measures;

import graphStructure.ElementVertex;
import graphStructure.Vertex;

import java.util.List;

import similarity.NumericalSimMeasure;
import similarity.Tokenizer;

/**
 * Share of the tokens of each label found among the context words (documentation) of the other
 * element, case aside.
 */
public class TokenContextComparator extends NumericalSimMeasure {

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		List<String> tokens1 = new Tokenizer(ev1.label).tokenize();
		List<String> tokens2 = new Tokenizer(ev2.label).tokenize();
		int found = countIn(tokens1, (ElementVertex) ev2) + countIn(tokens2, (ElementVertex) ev1);
		return (double) found / (tokens1.size() + tokens2.size());
	}

	private int countIn(List<String> tokens, ElementVertex ev) {
		int found = 0;
		for (String token : tokens) {
			for (String word : ev.getContextDescriptors()) {
				if (word.equalsIgnoreCase(token)) {
					found++;
					break;
				}
			}
		}
		return found;
	}

}
