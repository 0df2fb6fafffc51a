package decisionTree;

import graphStructure.ElementVertex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import learning.TrueMeasure;

import similarity.SimMeasure;

import utils.DecisionTreeToDotConverter;
import utils.DotToJpegConvertor;
import utils.Parameters;
import utils.Ressources;

/**
 * A node of a decision tree learned by J48: it scores a pair of elements with its measure and
 * follows the choice whose interval holds the score. Leaves hold TrueMeasure (1) or FalseMeasure
 * (0); a node without measure is an empty J48 leaf and scores 0.
 */
public class DecisionTree {

	/**
	 * The score of the last real measure called by calculateSimilarity.
	 */
	public static double oldSim;

	private static final int nbMeasures = SimMeasure.getNbMeasures();

	private SimMeasure measure;
	private List<DecisionTreeChoice> choices = new ArrayList<DecisionTreeChoice>();
	private double quality;
	private double crossQuality;
	private String dotString;
	private AlgoUtilisationMatrix matrix;

	public DecisionTree() {
	}

	public DecisionTree(SimMeasure measure) {
		this.measure = measure;
	}

	public static DecisionTree buildDefaultTreeNode() {
		return new DecisionTree(new TrueMeasure());
	}

	public void addChoice(DecisionTreeChoice choice) {
		choices.add(choice);
	}

	public List<DecisionTreeChoice> getChoices() {
		return choices;
	}

	/**
	 * The measures of the inner nodes, ordered by name; the leaves' measures are not counted.
	 */
	public Set<SimMeasure> getUsedMeasures() {
		Set<SimMeasure> used = new TreeSet<SimMeasure>();
		if (!choices.isEmpty()) {
			used.add(measure);
		}
		for (DecisionTreeChoice choice : choices) {
			used.addAll(choice.node.getUsedMeasures());
		}
		return used;
	}

	/**
	 * 100 for a tree that calls no measure, down to 0 for one that calls them all.
	 */
	public int getPerformance() {
		return nbMeasures == 0 ? 0 : 100 - 100 * getUsedMeasures().size() / nbMeasures;
	}

	public double getQuality() {
		return quality;
	}

	public void setQuality(double quality) {
		this.quality = quality;
	}

	public void setCrossQuality(double crossQuality) {
		this.crossQuality = crossQuality;
	}

	public void setDotString(String dotString) {
		this.dotString = dotString;
	}

	public void setMatrix(AlgoUtilisationMatrix matrix) {
		this.matrix = matrix;
	}

	public void resetOldSim() {
		oldSim = 0;
	}

	/**
	 * 1 when the tree decides that the two elements match, 0 otherwise; each measure call is
	 * counted in the matrix, if any.
	 */
	public double calculateSimilarity(ElementVertex ev1, ElementVertex ev2) {
		double sim = calculateSimilarity(ev1, ev2, matrix);
		if (matrix != null) {
			matrix.pairDone(ev1, ev2);
		}
		return sim;
	}

	private double calculateSimilarity(ElementVertex ev1, ElementVertex ev2, AlgoUtilisationMatrix counter) {
		if (measure == null) {
			return 0;
		}
		double score = measure.computeSimScore(ev1, ev2);
		if (choices.isEmpty()) {
			return score;
		}
		oldSim = score;
		if (counter != null) {
			counter.addCall(ev1, ev2, measure);
		}
		// J48 sends a score equal to the split point to the lower branch; a score above every
		// interval takes the last one.
		for (DecisionTreeChoice choice : choices) {
			if (score <= choice.limitSup) {
				return choice.node.calculateSimilarity(ev1, ev2, counter);
			}
		}
		return choices.get(choices.size() - 1).node.calculateSimilarity(ev1, ev2, counter);
	}

	/**
	 * Path of the tree's image, drawn from the J48 graph when there is one; it is made at once
	 * when missing.
	 */
	public String getImagePath() {
		String dot = dotString != null ? dotString : DecisionTreeToDotConverter.toDot(this);
		String path = Parameters.dotRep + "/" + "dt" + dot.hashCode() + ".jpg";
		if (!Ressources.exists(path)) {
			try {
				DotToJpegConvertor.createImage(dot, path);
			} catch (IOException e) {
				System.out.println("Could not generate image " + path);
			}
		}
		return path;
	}

	/**
	 * Unique within a run, and a valid DOT node id.
	 */
	public String toString() {
		return (measure == null ? "Empty" : measure.toString()) + "_" + Integer.toHexString(System.identityHashCode(this));
	}
}
