/*
 * Keys each decision tree by its performance, so equal measure counts tie.
 */
package decisionTree;

import pareto.HashComparator;

public class PerformanceTreeComparator extends HashComparator<DecisionTree> {

	@Override
	public int hashValue(DecisionTree tree) {
		return tree.getPerformance();
	}
}
