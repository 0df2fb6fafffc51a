package similarity.measures;

import similarity.StringSimMeasure;

/**
 * Length of the common beginning of the two labels, case aside, over the length of the shorter
 * one: 1 when one label starts the other.
 */
public class Prefix extends StringSimMeasure {

	@Override
	public double computeSim(String label1, String label2) {
		String l1 = label1.toLowerCase(), l2 = label2.toLowerCase();
		int min = Math.min(l1.length(), l2.length());
		int common = 0;
		while (common < min && l1.charAt(common) == l2.charAt(common))
			common++;
		return min == 0 ? 0.0 : (double) common / min;
	}

}
