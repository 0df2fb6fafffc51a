package similarity.measures;

import similarity.StringSimMeasure;

/**
 * Length of the common ending of the two labels, case aside, over the length of the shorter one:
 * 1 when one label ends the other.
 */
public class Suffix extends StringSimMeasure {

	@Override
	public double computeSim(String label1, String label2) {
		String l1 = label1.toLowerCase(), l2 = label2.toLowerCase();
		int min = Math.min(l1.length(), l2.length());
		int common = 0;
		while (common < min && l1.charAt(l1.length() - 1 - common) == l2.charAt(l2.length() - 1 - common))
			common++;
		return min == 0 ? 0.0 : (double) common / min;
	}

}
