package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decisionTree.AlgoUtilisationMatrix;

import gui.coordination.Coordinator;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;

public class GraphMatchTest {

	private final List<String> files = Arrays.asList("data/schemas/library.xsd", "data/schemas/catalog.xsd");

	private String mappings;

	private GraphMatch match(int threshold) {
		Coordinator coordinator = new Coordinator();
		coordinator.setStrategy("books");
		coordinator.addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				if (arg instanceof String)
					mappings = (String) arg;
			}
		});
		GraphMatch match = new GraphMatch(files, coordinator, threshold);
		match.run();
		return match;
	}

	@Test
	public void sampleSchemasMatchOnTheShippedStrategy() {
		match(30);
		String low = mappings;
		assertTrue(low, low.contains("title <=> name"));
		assertTrue(low, low.contains("book <=> item"));
		assertTrue(low, low.contains("isbn <=> isbn"));
		assertTrue(low, low.contains("year <=> published"));
		match(95);
		assertTrue(mappings, mappings.split("\n").length < low.split("\n").length);
		assertTrue(mappings, mappings.contains("title <=> name"));
	}

	@Test
	public void matrixCountsTheMeasureCallsOfEachPair() {
		AlgoUtilisationMatrix matrix = match(0).getMatrix();
		assertEquals(8, matrix.getN());
		assertEquals(7, matrix.getM());
		int total = 0;
		for (int i = 0; i < matrix.getN(); i++) {
			for (int j = 0; j < matrix.getM(); j++) {
				int calls = matrix.getNbAlgoUseds(i, j);
				// The tooltip names the pair, then one measure a call.
				String[] words = matrix.getText(i, j).split(": ?")[1].trim().split(" ");
				assertEquals(matrix.getText(i, j), calls, calls == 0 ? 0 : words.length);
				total += calls;
			}
		}
		assertTrue(total >= 8 * 7);
	}
}
