package similarity.measures;

import com.wcohen.ss.ScaledLevenstein;

import similarity.StringSimMeasure;

/**
 * Edit distance of the two labels scaled to a similarity: 1 for the same label, 0 when every
 * letter differs.
 */
public class Levenhstein extends StringSimMeasure {

	private static final ScaledLevenstein distance = new ScaledLevenstein();

	@Override
	public double computeSim(String label1, String label2) {
		return distance.score(label1.toLowerCase(), label2.toLowerCase());
	}

}
