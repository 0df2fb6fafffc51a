package similarity.measures;

import similarity.StringSimMeasure;

/**
 * Scores 1 when both labels are the same word, case aside, and 0 otherwise.
 */
public class Equality extends StringSimMeasure {

	@Override
	public double computeSim(String label1, String label2) {
		return label1.equalsIgnoreCase(label2) ? 1.0 : 0.0;
	}

}
