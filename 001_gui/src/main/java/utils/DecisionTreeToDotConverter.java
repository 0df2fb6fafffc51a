package utils;

import decisionTree.DecisionTree;
import decisionTree.DecisionTreeChoice;

import java.io.File;
import java.io.IOException;

public class DecisionTreeToDotConverter extends TextWriter {

	DecisionTree root;
	private static int edgeNumber;
	static String st;

	public DecisionTreeToDotConverter(File f, DecisionTree dt) {
		super(f);
		this.root = dt;
		DecisionTreeToDotConverter.edgeNumber = 0;
		try {
			writeString("digraph Viewfile {", true);
			// The root has no parent, so the -1 bounds are never printed.
			parseNode(this.root, null, -1, -1);
			writeString("}", false);
			closeFile();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Writes an already built DOT string to the file unchanged.
	 */
	public DecisionTreeToDotConverter(File f, String dotString) {
		super(f);
		try {
			writeString(dotString, true);
			closeFile();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void parseNode(DecisionTree current, DecisionTree parent, double limitInf, double limitSup)
			throws IOException {
		writeString(current.toString() + " [color = red];", true);
		if (parent != null) {
			// Si la node a un père on crée le lien père -> nodeCourant
			writeString(parent.toString() + " -> " + current.toString() + " [color = black, label = \"[" + limitInf + "; " + limitSup + "]\"];", true);
			edgeNumber++;
		}
		// Et ensuite on parcourt les fils
		for (int i = 0; i < current.getChoices().size(); i++) {
			DecisionTreeChoice dtc = current.getChoices().get(i);
			parseNode(dtc.node, current, dtc.limitInf, dtc.limitSup);
		}
	}

	public static void parseNodeS(DecisionTree current, DecisionTree parent, double limitInf, double limitSup) {
		st += current.toString() + " [color = red];";
		if (parent != null) {
			// Si la node a un père on crée le lien père -> nodeCourant
			st += parent.toString() + " -> " + current.toString() + " [color = black, label = \"[" + limitInf + "; " + limitSup + "]\"];";
			edgeNumber++;
		}
		// Et ensuite on parcourt les fils
		for (int i = 0; i < current.getChoices().size(); i++) {
			DecisionTreeChoice dtc = current.getChoices().get(i);
			parseNodeS(dtc.node, current, dtc.limitInf, dtc.limitSup);
		}
	}
	
	public static String toDot(DecisionTree root) {
		DecisionTreeToDotConverter.edgeNumber = 0;
		st = "digraph Viewfile {";
		parseNodeS(root, null, -1, -1);
		return st + "}";
	}
}
