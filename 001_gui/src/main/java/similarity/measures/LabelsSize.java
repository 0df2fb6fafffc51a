package similarity.measures;

import similarity.StringSimMeasure;

/**
 * Ratio of the shorter label's length to the longer one's.
 */
public class LabelsSize extends StringSimMeasure {

	@Override
	public double computeSim(String label1, String label2) {
		int max = Math.max(label1.length(), label2.length());
		return max == 0 ? 1.0 : (double) Math.min(label1.length(), label2.length()) / max;
	}

}
