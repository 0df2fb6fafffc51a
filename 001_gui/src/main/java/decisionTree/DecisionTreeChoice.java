package decisionTree;

/**
 * A branch of a decision tree: the sub-tree taken when the node's measure scores within
 * [limitInf, limitSup].
 */
public class DecisionTreeChoice {
	public DecisionTree node;
	public double limitInf;
	public double limitSup;

	public DecisionTreeChoice(DecisionTree node, double limitInf, double limitSup) {
		this.node = node;
		this.limitInf = limitInf;
		this.limitSup = limitSup;
	}
}
