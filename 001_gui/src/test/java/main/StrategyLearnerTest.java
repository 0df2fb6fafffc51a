/*
 * Runs the learner on sample schemas and expert mappings, then saves the strategy, reads it back
 * by name and checks its trees. A second test learns a single tree from a domain folder built from
 * copies.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import learning.DTLearner;

import org.junit.Test;

import similarity.SimMeasure;

import strategy.Strategy;

public class StrategyLearnerTest {

	@Test
	public void learningOnTheSampleGivesAStrategyThatReadsBack() throws Exception {
		List<String> files = Arrays.asList("data/schemas/library.xsd", "data/schemas/catalog.xsd", "data/schemas/bookstore.xsd");
		// learn is called directly, so nothing runs on another thread; recall 1 is passed on to
		// ArffGenerator.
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
			// Each round adds trees over a larger set of measures, so more than one distinct set
			// is expected.
			assertTrue(measureSets.size() > 1);
			assertTrue(read.getBestDT().getQuality() > 80);
		} finally {
			// The saved strategy file is removed even when an assertion fails.
			new File("data/strategies/learner-test.str").delete();
		}
	}

	@Test
	public void learningADomainReadsTheSchemasOfItsFolder() throws Exception {
		File domain = new File("data/schemas/learner-domain"), expert = new File("data/expert/learner-domain.map");
		domain.mkdir();
		try {
			for (String name : new String[] {"library.xsd", "catalog.xsd"})
				Files.copy(new File("data/schemas/" + name).toPath(), new File(domain, name).toPath());
			Files.copy(new File("data/expert/books.map").toPath(), expert.toPath());
			// The domain name matches both the schema folder and the expert file made above.
			DecisionTree tree = DTLearner.learn(SimMeasure.getAllMeasures(false), "learner-domain", 1);
			assertTrue(tree.getQuality() > 80);
		} finally {
			for (File schema : domain.listFiles())
				schema.delete();
			domain.delete();
			expert.delete();
		}
	}
}
