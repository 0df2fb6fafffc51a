/*
 * Runs GraphMatch on two sample schemas with the shipped books strategy. It checks the mappings at
 * two thresholds, the count of measure calls for each pair, and that the coloured matrix view
 * places each pair's tooltip.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import decisionTree.AlgoUtilisationMatrix;

import gui.coordination.Coordinator;
import gui.outputs.Matrix;

import java.awt.GridLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.Test;

public class GraphMatchTest {

	private final List<String> files = Arrays.asList("data/schemas/library.xsd", "data/schemas/catalog.xsd");

	private String mappings;

	/**
	 * run is called directly, so matching happens on the test's thread; an observer on the
	 * coordinator catches the mappings string.
	 */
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
		// At threshold 30 every expected pair appears; at 95 fewer lines remain, but title <=>
		// name is still among them.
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
		// The library schema gives 8 rows and the catalog schema 7 columns, as
		// XMLParserCountElements counts them.
		assertEquals(8, matrix.getN());
		assertEquals(7, matrix.getM());
		int total = 0;
		for (int i = 0; i < matrix.getN(); i++) {
			for (int j = 0; j < matrix.getM(); j++) {
				int calls = matrix.getNbAlgoUseds(i, j);
				// The tooltip names the pair, then one measure a call.
				String[] words = matrix.getText(i, j).split(": ?")[1].trim().split(" ");
				// A cell with no call reads "no measure", so its word count is not compared.
				assertEquals(matrix.getText(i, j), calls, calls == 0 ? 0 : words.length);
				total += calls;
			}
		}
		// The test expects at least one call per cell, 8 * 7 = 56 in all.
		assertTrue(total >= 8 * 7);
	}

	@Test
	public void colouredMatrixShowsThePairOfRowIAndColumnJThere() {
		Coordinator coordinator = new Coordinator();
		coordinator.setStrategy("books");
		Matrix view = new Matrix(coordinator);
		GraphMatch match = new GraphMatch(files, coordinator, 0);
		// The view is given the matrix before run fills it.
		view.setAlgoUtilisationMatrix(match.getMatrix());
		match.run();
		// Component 1 of the view is taken to be the grid panel.
		JPanel grid = (JPanel) view.getComponent(1);
		assertEquals(8, ((GridLayout) grid.getLayout()).getRows());
		assertEquals(7, ((GridLayout) grid.getLayout()).getColumns());
		// The grid fills row by row, so the k-th cell stands at row k / 7, column k % 7.
		assertEquals(56, grid.getComponentCount());
		for (int k = 0; k < 56; k++)
			assertEquals(match.getMatrix().getText(k / 7, k % 7), ((JComponent) grid.getComponent(k)).getToolTipText());
	}
}
