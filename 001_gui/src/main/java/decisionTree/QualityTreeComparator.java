package decisionTree;

import pareto.HashComparator;

/**
 * Hashes a tree by its whole quality, but orders the better tree first (higher quality, then
 * higher performance), so that ParetoOptimalSet.add replaces a tree by one that dominates it.
 */
public class QualityTreeComparator extends HashComparator<DecisionTree> {

	@Override
	public int hashValue(DecisionTree tree) {
		return (int) tree.getQuality();
	}

	@Override
	public int compare(DecisionTree t1, DecisionTree t2) {
		int res = super.compare(t2, t1);
		return res != 0 ? res : t2.getPerformance() - t1.getPerformance();
	}
}
