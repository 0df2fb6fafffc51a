package similarity.measures;

import com.wcohen.ss.tokens.NGramTokenizer;
import com.wcohen.ss.tokens.SimpleTokenizer;

import similarity.StringSimMeasure;

/**
 * Jaccard similarity of the sets of three-letter sequences of the two labels.
 */
public class TriGrams extends StringSimMeasure {

	private static final com.wcohen.ss.Jaccard distance = new com.wcohen.ss.Jaccard(
			new NGramTokenizer(3, 3, false, SimpleTokenizer.DEFAULT_TOKENIZER));

	@Override
	public double computeSim(String label1, String label2) {
		return distance.score(label1, label2);
	}

}
