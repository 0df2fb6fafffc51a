/*
 * Trains a Weka J48 tree on ARFF match data and converts it into the program's DecisionTree. learn
 * with measures writes the ARFF temp file through ArffGenerator first; learn() reuses whatever
 * that file holds. The quality and cross-validation scores are parsed from Weka's text report.
 * createCostFile writes a cost matrix to a separate temp file.
 */
package learning;

import decisionTree.DecisionTree;
import decisionTree.DecisionTreeChoice;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import similarity.SimMeasure;

import utils.Parameters;

import weka.classifiers.Evaluation;
import weka.classifiers.trees.J48;
import weka.classifiers.trees.j48.C45Split;
import weka.classifiers.trees.j48.ClassifierTree;

public class DTLearner {

	public static DecisionTree learn(List<SimMeasure> list,String domain,int recall) throws Exception{
		String tmpFile = Parameters.arffTmpFile;
		ArffGenerator.generate(list, domain, tmpFile, recall);
		return learn(tmpFile);
	}
	
	/**
	 * Precondition: the ARFF temp file must already exist, for example from an earlier learn call
	 * with measures.
	 */
	public static DecisionTree learn() throws Exception{
		return learn(Parameters.arffTmpFile);
	}

	
	private static DecisionTree learn(String arffFile) throws Exception{		
		// J48 keeps its tree in a protected field; this subclass reads it.
		var j48 = new J48() { ClassifierTree getTree() { return m_root; } };
		// The -t option names the training file, and -M 1 lets a leaf hold a single instance.
		String[] options = { "-t",arffFile, "-M", "1" }; 
		String result = Evaluation.evaluateModel(j48, options);
		// evaluateModel builds the passed classifier on the full training file, so its root is
		// available here.
		ClassifierTree tree = j48.getTree();
				
		DecisionTree dt = getDT(tree);
		dt.setDotString(tree.graph());
		dt.setQuality(computeClassificationPourcent(result));
		dt.setCrossQuality(computeCrossValidationPourcent(result));
		dt.setMatrix(null);
		return dt;
	}
	
	/**
	 * Takes the first Correctly Classified Instances figure, which is the training-set block. It
	 * reads the 14 characters that end before the space preceding the percent sign, then strips
	 * the spaces; "    93.75 %" yields 93.75. This depends on Weka's fixed-width layout.
	 */
	private static double computeClassificationPourcent(String result) {
		int offset1=result.indexOf("Correctly Classified Instances");
		int offset2=result.indexOf("%",offset1);
		String percentage=result.substring(offset2-15,offset2-1).replaceAll(" ","");
		return Double.parseDouble(percentage);
	}
	
	/**
	 * Starts searching after the cross-validation header, so it reads that block's figure rather
	 * than the training one.
	 */
	private static double computeCrossValidationPourcent(String result) {
		int offset0=result.indexOf("Stratified cross-validation");
		int offset1=result.indexOf("Correctly Classified Instances",offset0);
		int offset2=result.indexOf("%",offset1);
		String percentage=result.substring(offset2-15,offset2-1).replaceAll(" ","");
		return Double.parseDouble(percentage);
	}

	
	/**
	 * Rebuilds the J48 tree recursively. An inner node becomes a DecisionTree on the measure named
	 * by its split attribute. A leaf becomes a constant TrueMeasure or FalseMeasure according to
	 * its class label.
	 */
	private static DecisionTree getDT(ClassifierTree ctree) throws IllegalArgumentException, SecurityException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, Exception {
		// An empty J48 leaf is one that got no training instance.
		if (ctree.getLocalModel().distribution().total() > 0) {
			if (ctree.isLeaf()) { 
				System.out.println("Leaf -> " + ctree.getLocalModel().dumpLabel(0, ctree.getTrainingData())); 
				
				assert ctree.getLocalModel().dumpLabel(0, ctree.getTrainingData()).startsWith("True") || ctree.getLocalModel().dumpLabel(0, ctree.getTrainingData()).startsWith("False");
				
				if (ctree.getLocalModel().dumpLabel(0, ctree.getTrainingData()).startsWith("True")) return new DecisionTree(new TrueMeasure());
				else 													 return new DecisionTree(new FalseMeasure());
			}else {
				DecisionTree subtree=new DecisionTree(SimMeasure.fromName(ctree.getLocalModel().leftSide(ctree.getTrainingData())));
				// Son 0 takes scores up to the split point and son 1 takes the rest. A split at
				// 0.42 gives the ranges [0.0, 0.42] and [0.42, 1.0].
				subtree.addChoice(new DecisionTreeChoice(getDT(ctree.getSons()[0]),0.0,((C45Split) ctree.getLocalModel()).splitPoint()));
				subtree.addChoice(new DecisionTreeChoice(getDT(ctree.getSons()[1]),((C45Split) ctree.getLocalModel()).splitPoint(),1.0));
				return subtree;
			}
		}else{
			return new DecisionTree();
		}
	}
	
	/**
	 * Weka cost matrices put the actual class in rows and the predicted class in columns. With
	 * class order {True,False}, cell (True, False) holds the false negative cost. Calling with (5,
	 * 1) writes the rows "0.0 1" and "5 0.0".
	 */
	public static void createCostFile(int falsePositiveCost,int falseNegativeCost) throws IOException{
		BufferedWriter writer = new BufferedWriter(new FileWriter(Parameters.costTmpFile));
		writer.write("% Rows  Columns\n"+2+"   "+2+"\n% Matrix elements\n"+0+".0 "+falseNegativeCost+"\n"+falsePositiveCost+" 0.0\n");
		writer.close();
	}


}
