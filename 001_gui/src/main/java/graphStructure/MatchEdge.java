/*
 * Links two elements judged to correspond and keeps the path rules supporting the link, grouped by
 * rule distance. The constructors register the edge on both ends as a match edge and as an
 * ordinary edge, so walks over edgesList also cross it. updateSim recomputes the similarity from
 * the rules and keeps the prior value; normalizeSim later divides it.
 */
package graphStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MatchEdge extends Edge {
	private double previousSimilarity, currentSimilarity;
	/**
	 * Key is PathRule.getDistance(); the value holds every rule with that distance.
	 */
	private HashMap<Integer,ArrayList> matchingRules;
	
	public MatchEdge(Vertex v1, Vertex v2, PathRule pr) {
		super(v1,v2);
		v1.addMatchEdge(this);
		v2.addMatchEdge(this);
		v1.addEdge(this);
		v2.addEdge(this);
		previousSimilarity = 0;
		currentSimilarity = 0;
		matchingRules = new HashMap<Integer,ArrayList>();
		addPathRule(pr);
	}
	
	/**
	 * Starts both similarities at the given value rather than 0.
	 */
	public MatchEdge(Vertex v1, Vertex v2, PathRule pr, double sim) {
		super(v1,v2);
		v1.addMatchEdge(this);
		v2.addMatchEdge(this);
		v1.addEdge(this);
		v2.addEdge(this);
		previousSimilarity = sim;
		currentSimilarity = sim;
		matchingRules = new HashMap<Integer,ArrayList>();
		addPathRule(pr);
	}
	
	public double getPreviousSim() {
		return previousSimilarity;
	}
	
	public double getCurrentSim() {
		return currentSimilarity;
	}
	
	public void addPathRule(PathRule pr) {
		int distance = pr.getDistance();
		if (!matchingRules.containsKey(distance))
			matchingRules.put(distance, new ArrayList<PathRule>());
		matchingRules.get(distance).add(pr);
	}
	

	/**
	 * Takes a square root per distance group and adds the results. For distance 2 with rules 0.6
	 * and 0.8: (0.36 + 0.64) / 2 = 0.5, and the root is about 0.707.
	 */
	public boolean updateSim2(int iteration) {
		previousSimilarity = currentSimilarity;
		currentSimilarity = 0;
		boolean ret = false;
		System.out.println("dans update SIM.............");
		Set<Integer> keys = matchingRules.keySet();
	    for (Integer i : keys) {
	    	double sum = 0;
	    	ArrayList<PathRule> tempAL = matchingRules.get(i);
	    	for (int j=0; j<tempAL.size(); j++) {
	    		sum += tempAL.get(j).getSim() * tempAL.get(j).getSim();
	    	}
	    	currentSimilarity += Math.sqrt(sum / i);
	    }
	    ret = true;
		return ret;
	}

	/**
	 * Adds, per distance, the sum of squared rule similarities divided by the distance, then takes
	 * one square root. A distance-1 rule of 0.9 gives 0.81, distance-2 rules 0.6 and 0.8 give 0.5,
	 * and the root of 1.31 is about 1.145, hence the later normalization.
	 */
	public boolean updateSim(int iteration) {
		previousSimilarity = currentSimilarity;
		currentSimilarity = 0;
		boolean ret = false;
		Set<Integer> keys = matchingRules.keySet();
	    for (Integer i : keys) {
	    	double sum = 0;
	    	ArrayList<PathRule> tempAL = matchingRules.get(i);
	    	for (int j=0; j<tempAL.size(); j++) {
	    		sum += tempAL.get(j).getSim() * tempAL.get(j).getSim();
	    	}
	    	currentSimilarity += sum / i;
	    }
	    currentSimilarity = Math.sqrt(currentSimilarity);
	    ret = true;
		return ret;
	}
	
	/**
	 * Reverses "~"-separated segments, so "a~M~b" becomes "b~M~a".
	 */
	public String reversePath(String p) {
		String rev = "";
		String[] tok = p.split("~");
		for (int i=tok.length-1; i>=0; i--) {
			rev += tok[i];
			if (i != 0) rev += "~";
		}
		return rev;
	}
	
	public void normalizeSim(double max) {
		System.out.print("normalizing: "+currentSimilarity + " / "+max+" = ");
		currentSimilarity = currentSimilarity / max;
		System.out.println(currentSimilarity);
	}
	
	/**
	 * Matching either direction lets a rule found from the other end count as already used.
	 */
	public boolean checkUsedMatchingRule(String mr) {
		String revMr = reversePath(mr);
		Set<Integer> keys = matchingRules.keySet();
	    for (Integer i : keys) {
	    	ArrayList<PathRule> tempAL = matchingRules.get(i);
	    	for (int j=0; j<tempAL.size(); j++) {
	    		if (tempAL.get(j).fullPathRule.equals(mr) || tempAL.get(j).fullPathRule.equals(revMr))
	    			return true;
	    	}
	    }
		return false;
	}
	
	/**
	 * The empty string means below threshold; callers skip it.
	 */
	public String getMatching(double threshold) {
		if (currentSimilarity >= threshold) {
			return vertex1.label + " <=> " + vertex2.label + " (" + currentSimilarity + ")";
		} else {
			return "";
		}
	}
	
	public void printMatching() {
		System.out.println(vertex1.label + " <=> " + vertex2.label+ " : " + currentSimilarity);
	}
}
