package gui.coordination;

import decisionTree.DecisionTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import similarity.SimMeasure;

import strategy.Strategy;

/**
 * This entity manages the event sent by the panels and send messages to trigger
 * the appropriate updates.
 */
public class Coordinator extends Observable {

	/**
	 * the tree selected by the expert. It is the tree currently observed by all
	 * the observers.
	 */
	private DecisionTree currentTree;

	/**
	 * The strategy that is observed.
	 */
	private Strategy strategy;

	/**
	 * Set the strategy to the one loaded under the given name. Notify
	 * everybody of the update.
	 * 
	 * @param strategyName
	 *            the name of the strategy
	 */
	public void setStrategy(String strategyName) {
		System.out.println("set strategy " + strategyName);
		try {
			strategy = Strategy.fromName(strategyName);
			// The best tree becomes current directly, without the equality check in
			// notifyIfNeeded, so it is always broadcast.
			currentTree = strategy.getBestDT();
			// Each notification needs its own setChanged, because Observable clears the changed
			// flag after notifying. The order is strategy, then its initialisation, then the tree,
			// so panels apply usable and mandatory measures before the tree's selection.
			setChanged();
			notifyObservers(strategy);
			setChanged();
			notifyObservers(strategy.getInit());
			setChanged();
			notifyObservers(currentTree);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String[] getAllStrategies() {
		return Strategy.getAllStrategiesNames();
	}

	/**
	 * Observers receive the list itself, so a List-typed update reaches FilesListPanel, which
	 * rebuilds from it.
	 */
	public void setFilesList(ArrayList<String> filenames) {
		setChanged();
		notifyObservers(filenames);
	}

	public void setPerformance(int performance) {
		System.out.println("Coordinator.setPerformance " + performance);
		// Requires setStrategy to have succeeded first; while strategy is null this throws
		// NullPointerException.
		notifyIfNeeded(strategy.getDTWithPerf(performance));
	}

	public void setQuality(int quality) {
		System.out.println("Coordinator.setQuality " + quality);
		notifyIfNeeded(strategy.getDTWithQual(quality));
	}

	/**
	 * Ask the strategy to generate a tree using the measures in argument.
	 * 
	 * @param measures
	 *            the measures the tree must use
	 */
	public void setUsed(List<SimMeasure> measures) {
		System.out.println("Change the measures used to " + measures);
		notifyIfNeeded(strategy.getTreeUsing(measures));
	}

	/**
	 * sets an another tree that notifies it. If the tree is null or if it is
	 * the current tree, it is not done.
	 * 
	 * @param tree
	 *            the tree to move to
	 */
	private void notifyIfNeeded(DecisionTree tree) {
		// A null tree leaves the current tree and the observers unchanged.
		if (tree == null) {
			System.out.println("trying to move to a null tree");
		} else if (currentTree == null
				|| !tree.equals(currentTree)) {
			System.out.println("change to tree " + tree);
			currentTree = tree;
			setChanged();
			notifyObservers(tree);
		}
	}

	public void setMappings(String allMatchings) {
		setChanged();
		System.out.println(allMatchings);
		notifyObservers(allMatchings);
	}

	public void sendInitMessage() {
		setChanged();
		// InitOrder carries no data; its type alone tells observers to reset.
		notifyObservers(new InitOrder());
	}

	public void setDT(DecisionTree dt) {
		notifyIfNeeded(dt);
	}

	/**
	 * Return the current decision tree.
	 */
	public DecisionTree getCurrentDT() {
		return currentTree;
	}


}
