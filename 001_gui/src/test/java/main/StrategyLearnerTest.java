package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import similarity.SimMeasure;

import strategy.Strategy;

public class StrategyLearnerTest {

	@Test
	public void learningOnTheSampleGivesAStrategyThatReadsBack() throws Exception {
		List<String> files = Arrays.asList("data/schemas/library.xsd", "data/schemas/catalog.xsd", "data/schemas/bookstore.xsd");
		Strategy learned = new StrategyLearner(files, "data/expert/books.map", new Coordinator(), "learner-test", 1).learn();
		learned.save();
		try {
			Strategy read = Strategy.fromName("learner-test");
			assertEquals(learned.getAllDT().size(), read.getAllDT().size());
			Set<Set<SimMeasure>> measureSets = new HashSet<Set<SimMeasure>>();
			for (DecisionTree tree : read.getAllDT()) {
				measureSets.add(tree.getUsedMeasures());
				System.out.println(tree.getUsedMeasures() + " perf " + tree.getPerformance() + " quality " + tree.getQuality());
			}
			assertTrue(measureSets.size() > 1);
			assertTrue(read.getBestDT().getQuality() > 80);
		} finally {
			new File("data/strategies/learner-test.str").delete();
		}
	}
}
