package main;

import decisionTree.DecisionTree;

import gui.coordination.Coordinator;

import java.util.ArrayList;
import java.util.List;

import learning.ArffGenerator;
import learning.DTLearner;

import similarity.SimMeasure;

import strategy.Strategy;

/**
 * Learns a strategy on its own thread: J48 trees over growing sets of measures, chosen forward
 * (each round adds the measure whose tree is best), until a round brings no better tree. Every
 * tree goes to the strategy, which keeps the Pareto optimal ones; the strategy is then saved and
 * shown through the coordinator.
 */
public class StrategyLearner extends Thread {

	private List<String> files;
	private String expertFile;
	private Coordinator coordinator;
	private String strategyName;
	private int recall;

	public StrategyLearner(List<String> files, String expertFile, Coordinator coordinator, String strategyName, int recall) {
		this.files = files;
		this.expertFile = expertFile;
		this.coordinator = coordinator;
		this.strategyName = strategyName;
		this.recall = recall;
	}

	public void run() {
		try {
			learn().save();
			coordinator.setStrategy(strategyName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Strategy learn() throws Exception {
		Strategy strategy = new Strategy(strategyName);
		// Measures that read the network give nominal attributes, which DTLearner cannot read.
		List<SimMeasure> remaining = SimMeasure.getAllMeasures(false);
		List<SimMeasure> chosen = new ArrayList<SimMeasure>();
		double bestQuality = -1;
		while (!remaining.isEmpty()) {
			SimMeasure roundMeasure = null;
			DecisionTree roundTree = null;
			for (SimMeasure measure : remaining) {
				List<SimMeasure> measures = new ArrayList<SimMeasure>(chosen);
				measures.add(measure);
				ArffGenerator.generate(measures, files, expertFile, recall);
				DecisionTree tree = DTLearner.learn();
				strategy.add(tree);
				if (roundTree == null || tree.getQuality() > roundTree.getQuality()) {
					roundTree = tree;
					roundMeasure = measure;
				}
			}
			if (roundTree.getQuality() <= bestQuality)
				break;
			bestQuality = roundTree.getQuality();
			chosen.add(roundMeasure);
			remaining.remove(roundMeasure);
			coordinator.setDT(roundTree);
		}
		return strategy;
	}
}
