package main;

import decisionTree.AlgoUtilisationMatrix;
import decisionTree.DecisionTree;

import graphStructure.Graph;
import graphStructure.RelationshipsBuilder;

import gui.coordination.Coordinator;

import java.util.List;

import parser.XMLParser;
import parser.XMLParserCountElements;

/**
 * Matches the schemas with the coordinator's current tree, on its own thread, and sends the
 * mappings at or above the threshold to the coordinator.
 */
public class GraphMatch extends Thread {

	private List<String> files;
	private Coordinator coordinator;
	private double threshold;
	private AlgoUtilisationMatrix matrix;

	/**
	 * @param threshold in hundredths, as the threshold slider gives it; similarities lie in [0,1]
	 */
	public GraphMatch(List<String> files, Coordinator coordinator, int threshold) {
		this.files = files;
		this.coordinator = coordinator;
		this.threshold = threshold / 100.0;
		// Rows are the elements of the first schema, columns those of the others.
		int others = 0;
		for (int i = 1; i < files.size(); i++)
			others += XMLParserCountElements.countElements(files.get(i));
		matrix = new AlgoUtilisationMatrix(XMLParserCountElements.countElements(files.get(0)), others);
	}

	public AlgoUtilisationMatrix getMatrix() {
		return matrix;
	}

	public void run() {
		try {
			Graph graph = new Graph();
			for (String file : files)
				new XMLParser(file, graph).startParsingSchema();
			DecisionTree tree = coordinator.getCurrentDT();
			tree.setMatrix(matrix);
			new RelationshipsBuilder(graph, tree).buildRelationships();
			graph.propagate();
			coordinator.setMappings(graph.getAllMatchings(threshold));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
