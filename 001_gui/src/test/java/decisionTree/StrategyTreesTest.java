/*
 * Tests how decision trees are compared, kept in a Pareto set, found in a saved strategy and
 * evaluated on element pairs. The tree helper chains measure nodes, so each tree has a known set
 * of used measures and a known performance.
 */
package decisionTree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import learning.FalseMeasure;
import learning.TrueMeasure;

import org.junit.Test;

import pareto.ParetoOptimalSet;

import similarity.SimMeasure;
import similarity.measures.Equality;
import similarity.measures.Jaccard;
import similarity.measures.Prefix;

import strategy.Strategy;

public class StrategyTreesTest {

	/** A tree that tests each measure in turn, with the given quality. */
	private static DecisionTree tree(double quality, SimMeasure... measures) {
		// Built bottom-up: each measure wraps the node before it, sends scores up to 0.5 to a
		// FalseMeasure leaf and higher scores on down, and the last measure given becomes the
		// root. With Equality alone, a score of 1 reaches TrueMeasure and a score of 0 reaches
		// FalseMeasure.
		DecisionTree node = new DecisionTree(new TrueMeasure());
		for (SimMeasure measure : measures) {
			DecisionTree parent = new DecisionTree(measure);
			parent.addChoice(new DecisionTreeChoice(new DecisionTree(new FalseMeasure()), 0.0, 0.5));
			parent.addChoice(new DecisionTreeChoice(node, 0.5, 1.0));
			node = parent;
		}
		node.setQuality(quality);
		return node;
	}

	@Test
	public void paretoSetKeepsOnlyNonDominatedTrees() {
		// Performance is the first criterion and quality the second; quality keys are whole
		// numbers, so 95 and 90 stay distinct.
		ParetoOptimalSet<DecisionTree> set = new ParetoOptimalSet<DecisionTree>(new PerformanceTreeComparator(), new QualityTreeComparator());
		DecisionTree cheap = tree(70, new Equality());
		DecisionTree rich = tree(90, new Equality(), new Jaccard());
		assertTrue(set.add(cheap));
		assertTrue(set.add(rich));
		// Same measures count as cheap, lower quality: dominated.
		assertFalse(set.add(tree(60, new Prefix())));
		// Same cost as cheap and rich, better quality than both: it replaces both.
		DecisionTree best = tree(95, new Prefix());
		assertTrue(set.add(best));
		// Only best survives, so the set sorted by performance holds just that tree.
		assertEquals(Arrays.asList(best), new ArrayList<DecisionTree>(set.sortByCriterion1()));
		assertSame(best, set.getElementWithCriterion1(best.getPerformance()));
		assertSame(best, set.getElementWithCriterion2(95));
		// rich was replaced by best, so its quality key 90 is gone.
		assertNull(set.getElementWithCriterion2(90));
	}

	@Test
	public void comparatorsOrderTreesByMeasuresAndQuality() {
		DecisionTree one = tree(80, new Equality());
		DecisionTree two = tree(70, new Equality(), new Jaccard());
		DecisionTree otherTwo = tree(70, new Equality(), new Prefix());
		List<DecisionTree> trees = new ArrayList<DecisionTree>(Arrays.asList(otherTwo, two, one));
		// Trees are ordered by used-measure count first; two and otherTwo both use two measures,
		// so the set strings decide, and "[Equality, Jaccard]" sorts before "[Equality, Prefix]".
		Collections.sort(trees, new MeasureUsedTreeComparator());
		assertEquals(Arrays.asList(one, two, otherTwo), trees);
		assertTrue(one.getPerformance() > two.getPerformance());
		assertEquals(0, new PerformanceTreeComparator().compare(two, otherTwo));
		// Higher quality comes first, so one (80) comes before two (70).
		assertTrue(new QualityTreeComparator().compare(one, two) < 0);
		// Equal quality: the tree with the better performance comes first.
		assertTrue(new QualityTreeComparator().compare(tree(70, new Equality()), two) < 0);
	}

	@Test
	public void treeUsingMeasuresIsTheFirstThatUsesThemAll() throws Exception {
		// getTreeUsing must return the first tree, in getAllDT order, whose measures include all
		// the wanted ones, and null when no tree uses them.
		Strategy strategy = Strategy.fromName("books");
		List<SimMeasure> wanted = Arrays.asList(SimMeasure.fromName("NeighborhoodContext"));
		DecisionTree found = strategy.getTreeUsing(wanted);
		assertTrue(found.getUsedMeasures().containsAll(wanted));
		for (DecisionTree t : strategy.getAllDT()) {
			if (t == found)
				break;
			assertFalse(t.getUsedMeasures().containsAll(wanted));
		}
		assertNull(strategy.getTreeUsing(Arrays.asList(SimMeasure.fromName("WordnetRelationship"))));
	}

	@Test
	public void treeFollowsTheChoiceHoldingTheScore() {
		DecisionTree tree = tree(90, new Equality());
		graphStructure.ElementVertex a = new graphStructure.ElementVertex("title", "s1", "/title");
		graphStructure.ElementVertex b = new graphStructure.ElementVertex("Title", "s2", "/Title");
		graphStructure.ElementVertex c = new graphStructure.ElementVertex("name", "s2", "/name");
		// oldSim is static and shared by every tree, so it is reset before any assertion on it.
		tree.resetOldSim();
		// title and Title are equal, case aside: Equality scores 1, which is above 0.5, so the
		// TrueMeasure leaf gives 1 and oldSim keeps the root's score.
		assertEquals(1.0, tree.calculateSimilarity(a, b), 0);
		assertEquals(1.0, DecisionTree.oldSim, 0);
		// title against name: Equality scores 0, which is at most 0.5, so the FalseMeasure leaf
		// gives 0.
		assertEquals(0.0, tree.calculateSimilarity(a, c), 0);
		assertEquals(0.0, DecisionTree.oldSim, 0);
	}
}
