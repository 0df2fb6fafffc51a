package similarity.measures;

import similarity.StringSimMeasure;

/**
 * Jaccard similarity of the words of the two labels (SecondString's Jaccard distance).
 */
public class Jaccard extends StringSimMeasure {

	// Static, since a measure read back from a strategy is created without its initialisers.
	private static final com.wcohen.ss.Jaccard distance = new com.wcohen.ss.Jaccard();

	@Override
	public double computeSim(String label1, String label2) {
		return distance.score(label1, label2);
	}

}
