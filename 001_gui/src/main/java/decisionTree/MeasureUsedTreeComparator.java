package decisionTree;

import java.util.Comparator;

/**
 * Orders trees by the number of measures they use, then by the measures' names, then by quality,
 * so that the first tree holds the fewest measures and the last the most.
 */
public class MeasureUsedTreeComparator implements Comparator<DecisionTree> {

	public int compare(DecisionTree t1, DecisionTree t2) {
		int res = t1.getUsedMeasures().size() - t2.getUsedMeasures().size();
		if (res == 0) {
			res = t1.getUsedMeasures().toString().compareTo(t2.getUsedMeasures().toString());
		}
		if (res == 0) {
			res = Double.compare(t1.getQuality(), t2.getQuality());
		}
		return res;
	}
}
