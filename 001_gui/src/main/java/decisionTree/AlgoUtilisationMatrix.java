package decisionTree;

import graphStructure.ElementVertex;

import java.util.Observable;

import similarity.SimMeasure;

/**
 * Counts, for each pair of elements of the first schema (rows) and of the other schemas
 * (columns), the measures a decision tree called to match them. Element ids run over all the
 * schemas, so a column is an id less the n elements of the first schema.
 */
public class AlgoUtilisationMatrix extends Observable {
	private int n;
	private int m;
	private int[][] nbAlgoUseds;
	private String[][] texts;

	public AlgoUtilisationMatrix(int n, int m) {
		this.n = n;
		this.m = m;
		nbAlgoUseds = new int[n][m];
		texts = new String[n][m];
	}

	public int getN() {
		return n;
	}

	public int getM() {
		return m;
	}

	public int getNbAlgoUseds(int i, int j) {
		return nbAlgoUseds[i][j];
	}

	public String getText(int i, int j) {
		return texts[i][j];
	}

	/**
	 * The cell of a pair, or null for a pair that has no cell (both in the other schemas).
	 */
	private Coordinate cell(ElementVertex ev1, ElementVertex ev2) {
		int i = Math.min(ev1.getId(), ev2.getId());
		int j = Math.max(ev1.getId(), ev2.getId()) - n;
		if (i >= n || j < 0 || j >= m) {
			return null;
		}
		return new Coordinate(i, j);
	}

	/**
	 * Records one call of the measure on the pair.
	 */
	public void addCall(ElementVertex ev1, ElementVertex ev2, SimMeasure measure) {
		Coordinate c = cell(ev1, ev2);
		if (c != null) {
			if (texts[c.getX()][c.getY()] == null) {
				texts[c.getX()][c.getY()] = ev1.label + " / " + ev2.label + ":";
			}
			nbAlgoUseds[c.getX()][c.getY()]++;
			texts[c.getX()][c.getY()] += " " + measure;
		}
	}

	/**
	 * Tells the observers that the pair is done, once per pair.
	 */
	public void pairDone(ElementVertex ev1, ElementVertex ev2) {
		Coordinate c = cell(ev1, ev2);
		if (c != null) {
			if (texts[c.getX()][c.getY()] == null) {
				texts[c.getX()][c.getY()] = ev1.label + " / " + ev2.label + ": no measure";
			}
			setChanged();
			notifyObservers(c);
		}
	}
}
