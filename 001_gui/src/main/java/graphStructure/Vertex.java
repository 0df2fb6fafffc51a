/*
 * Base of every node in the matching graph, holding its edge lists and an id from a process-wide
 * counter. availablePaths maps each accepted path code to its weight. alreadyTraversedEdges
 * records visited edges so that getMaxSim, normalizeSimValue and parcoursToMarkEdges never cross
 * an edge twice. searchRule2 extends a path code one edge at a time while it is still a prefix of
 * an accepted code. When it reaches a full code at an element, it hands a rule to
 * createOrUpdateMatchEdge.
 */
package graphStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import utils.Parameters;

public abstract class Vertex {
	/**
	 * Counts every vertex ever built and is never reset, so ids keep growing across graphs.
	 */
	private static int cpt = 0;
	private int id;
	public ArrayList<Edge> edgesList;
	public ArrayList<MatchEdge> matchEdges;
	public boolean alreadyPrinted;
	public String label;
	/**
	 * Every constructor re-puts the same six keys, so the map has exactly those once any vertex
	 * exists.
	 */
	public static HashMap<String,Double> availablePaths = new HashMap<String,Double>();
	
	/**
	 * Null until parcoursInit runs; each walk that reads it must call parcoursInit first.
	 */
	public static ArrayList<Edge> alreadyTraversedEdges;

	public Vertex(String s) {
		id = cpt;
		cpt++;
		label = s;
		alreadyPrinted = false;
		edgesList = new ArrayList<Edge>();
		matchEdges = new ArrayList<MatchEdge>();
		
		availablePaths.put("CC", Parameters.RELATION_CC);
		availablePaths.put("CT", Parameters.RELATION_CT);
		availablePaths.put("RR", Parameters.RELATION_RR);
		availablePaths.put("TCT", Parameters.RELATION_TCT);
		availablePaths.put("SMS", Parameters.RELATION_SMS);
		availablePaths.put("TT", Parameters.RELATION_TT);
	}
	
	public int getId(){
		return id;
	}
	
	public static int getNbVertices() {
		return cpt;
	}
	
	public void addEdge(Edge e) {
		edgesList.add(e);
	}
	
	public void addMatchEdge(MatchEdge me) {
		matchEdges.add(me);
	}
	
	public void printVertex(boolean expandEdges) {
		if (!alreadyPrinted) {
			System.out.println("VERTEX "+ label + " ::: nbEdges = " + edgesList.size());
			alreadyPrinted = true;
			for (int i=0; i<edgesList.size(); i++) {
				edgesList.get(i).printEdge();
			}
		}
	}
	
	/**
	 * Finds the edge whatever its orientation; returns null if the pair has none.
	 */
	public MatchEdge getMatchEdge(ElementVertex ev) {
		for (int i=0; i<matchEdges.size(); i++) {
			if ((matchEdges.get(i).vertex1 == this && matchEdges.get(i).vertex2 == ev) 
				|| (matchEdges.get(i).vertex1 == ev && matchEdges.get(i).vertex2 == this)) {
				return matchEdges.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Returns the opposite end. Any vertex other than vertex1 gets vertex1 back.
	 */
	public Vertex getNextVertexFromEdge(Edge e) {
		if (e.vertex1 == this)
			return e.vertex2;
		else 
			return e.vertex1;
	}
	

	public static void parcoursInit() {
		alreadyTraversedEdges = new ArrayList<Edge>();
	}
	
	/**
	 * Recursion follows only structural edges; other edges are marked as visited but not followed.
	 * Only match edges give a value, so the result is 0 when none is reached.
	 */
	public double getMaxSim() {
		double maxSim = 0;
		for (int i=0; i<edgesList.size(); i++) {
			Edge e = edgesList.get(i);
			if (!alreadyTraversedEdges.contains(e)) {
				alreadyTraversedEdges.add(e);
				if (e.getClass().getSimpleName().equals("MatchEdge")) {
					double simEdge = ((MatchEdge)e).getCurrentSim();
					if (simEdge > maxSim) maxSim = simEdge;
				} else if (e.getClass().getSimpleName().equals("StructuralEdge")) {
					double max = getNextVertexFromEdge(e).getMaxSim();
					if (max > maxSim) {
						maxSim = max;
					}
				}
			}
		}
		return maxSim;
	}
	
	public void normalizeSimValue(double max) {
		for (int i=0; i<edgesList.size(); i++) {
			Edge e = edgesList.get(i);
			if (!alreadyTraversedEdges.contains(e)) {
				alreadyTraversedEdges.add(e);
				if (e.getClass().getSimpleName().equals("MatchEdge")) {
					((MatchEdge)e).normalizeSim(max);
				} else if (e.getClass().getSimpleName().equals("StructuralEdge")) {
					getNextVertexFromEdge(e).normalizeSimValue(max);
				}
			}
		}
	}
	

	/**
	 * Returns the far end of the first restriction edge, or null if there is none.
	 */
	public Vertex searchRestrictionVertex() {
		for (int i=0; i<edgesList.size(); i++) {
			if (edgesList.get(i).getClass().getSimpleName().equals("RestrictionEdge")) {
				return getNextVertexFromEdge(edgesList.get(i));
			}
		}
		return null;
	}
	
	public List<TokenVertex> getTokenVertices() {
		List<TokenVertex> tokVertexList = new LinkedList<TokenVertex>();
		for(Edge e : edgesList) {
			if(e.getClass().getSimpleName().equals("TokenEdge")) {
				tokVertexList.add((TokenVertex) this.getNextVertexFromEdge(e));
			}
		}
		return tokVertexList;
	}	
	
	/**
	 * Depth-first marking: each edge is added once, before the recursion, which stops cycles from
	 * looping.
	 */
	public void parcoursToMarkEdges() {
		for (int i=0; i<edgesList.size(); i++) {
			if (!alreadyTraversedEdges.contains(edgesList.get(i))) {
				alreadyTraversedEdges.add(edgesList.get(i));
				Vertex vnext = this.getNextVertexFromEdge(edgesList.get(i));
				vnext.parcoursToMarkEdges();
			}
		}
	}
	
	/**
	 * The empty path is always live. Otherwise the path must be a prefix of some key; "T"
	 * continues because "TT" and "TCT" start with it.
	 */
	public boolean stillAPath(String p) {
		if (p.equals("")) return true;
		Set<String> ts = availablePaths.keySet();
		Iterator<String> its = ts.iterator();
		while (its.hasNext()) {
			if (its.next().startsWith(p)) return true;
		}
		return false;
	}
	
	/**
	 * Exact key match only; "TC" is live but not finished.
	 */
	public boolean pathEndsSuccessfully(String p) {
		Set<String> ts = availablePaths.keySet();
		Iterator<String> its = ts.iterator();
		while (its.hasNext()) {
			if (its.next().equals(p)) return true;
		}
		return false;
	}
	
	public int searchRule2(String path, String fullPath, Vertex source, MatchEdge dynME, int iteration) {
		int ret = 0;
		// A finished code at an element stops here even if a longer code could still continue. A
		// finished code at any other vertex falls through to the prefix test.
		if (pathEndsSuccessfully(path) && this instanceof ElementVertex) {
			// The weight of the accepted code becomes the rule's similarity; fullPath gains this
			// vertex as its last segment.
			ret += ((ElementVertex)this).createOrUpdateMatchEdge((ElementVertex)source, availablePaths.get(path), path, fullPath+"~"+this, dynME, iteration);
			return ret;
		}
		if (stillAPath(path)) {
			for (int i=0; i<edgesList.size(); i++) {
				Edge edge = edgesList.get(i);
				Vertex vnext = this.getNextVertexFromEdge(edge);
				String newEP = edge.convertEdgeToPath();
				System.out.println("Studying "+edge.toString());
				// Each branch starts from the inherited match edge, so replacing it here affects
				// only this branch.
				MatchEdge pathME = dynME;
				if (newEP.equals("M")) {
					// The most recent match edge seen along the path is carried down and handed to
					// the created rule; sibling branches keep the one of their own path.
					pathME = (MatchEdge)edge;				
				}
				String fullP;
				// The first step begins the trace with the source itself; later steps append to
				// the parent's trace.
				if (this == source) fullP = this + "~" + newEP;
				else fullP = fullPath+"~"+this+"~"+newEP;
				ret += vnext.searchRule2(path+newEP, fullP, source, pathME, iteration);
			}
			return ret;
		}
		return ret;
	}


}
