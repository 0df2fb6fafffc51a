/*
 * Models a schema element in the matching graph. Beyond the vertex's edges it keeps its schema, a
 * path, a type, and the context descriptors and tokens gathered for it. createOrUpdateMatchEdge is
 * where a finished propagation path ends: it becomes a rule on the match edge between this element
 * and the source. getAllMatchings and printMatchings recurse over structural edges, passing the
 * caller as source so the step straight back is skipped.
 */
package graphStructure;

import java.util.ArrayList;

public class ElementVertex extends Vertex {
	public String schema;
	public String path;
	public ElementVertex parent = null;

	private boolean leafNode;
	private String type;
	private ArrayList<String> contextDescriptors;
	private ArrayList<String> tokens;

	private int id;

	public ElementVertex(String s, String doc, String p) {
		super(s);
		schema = doc;
		path = p;
		type = "";
		leafNode = true;
		contextDescriptors = new ArrayList<String>();
		tokens = new ArrayList<String>();
	}

	public void setLeafNode(boolean ln) {
		leafNode = ln;
	}

	public boolean getLeafNode() {
		return leafNode;
	}

	public void setType(String t) {
		type = t;
	}

	public String getType() {
		return type;
	}

	public ArrayList<String> getContextDescriptors() {
		return contextDescriptors;
	}

	public boolean isEmptyContextDescriptors() {
		return contextDescriptors.isEmpty();
	}

	public void addContextDescriptor(String desc) {
		contextDescriptors.add(desc);
	}

	public ArrayList<String> getTokens() {
		return tokens;
	}

	public void addToken(String tok) {
		tokens.add(tok);
	}

	/**
	 * Returns 1 when the pair belongs to different schemas and updateSim reports true, otherwise
	 * 0. The propagation loop sums these values. The supplied path is also passed as the rule's
	 * short path.
	 */
	public int createOrUpdateMatchEdge(ElementVertex source, double sim, String path, String fullPath, MatchEdge dynME, int iteration) {
		if (!schema.equals(source.schema)) {
			PathRule pr = new PathRule(path, fullPath, iteration);
			pr.setSim(sim);
			pr.setDynamicEdge(dynME);
			MatchEdge me = getMatchEdge(source);
			System.out.println(label + "  " + path + "  " + source.label + " ("+fullPath+")");
			// With no edge yet, the constructor registers the new edge on both vertices, carrying
			// this rule.
			if (me == null) {
				me = new MatchEdge(this, source, pr);
			} else if (!me.checkUsedMatchingRule(pr.fullPathRule)) {
				me.addPathRule(pr);
			}
			boolean res = me.updateSim(iteration);
			if (res) {
				return 1;
			} 
		}		
		return 0;
	}

	
	
	public void printMatchings(Vertex source) {
		for (int i=0; i<matchEdges.size(); i++) {
			matchEdges.get(i).printMatching();
		}
		for (int i=0; i<edgesList.size(); i++) {
			Edge e = edgesList.get(i);
			if (e.getClass().getSimpleName().equals("StructuralEdge")) {
				ElementVertex vprog = (ElementVertex)getNextVertexFromEdge(e);
				if (vprog != source)
					vprog.printMatchings(this);
			}
		}
	}
	
	/**
	 * Collects, one per line, the matches at or above threshold for this element and for every
	 * element reached through structural edges.
	 */
	public String getAllMatchings(Vertex source, double threshold) {
		String s = "";
		for (int i=0; i<matchEdges.size(); i++) {
			String match = matchEdges.get(i).getMatching(threshold);
			// Each match edge is listed from its first vertex only, so once.
			if (!match.equals("") && matchEdges.get(i).vertex1 == this)
				s += match+"\n";
		}
		for (int i=0; i<edgesList.size(); i++) {
			Edge e = edgesList.get(i);
			if (e.getClass().getSimpleName().equals("StructuralEdge")) {
				ElementVertex vprog = (ElementVertex)getNextVertexFromEdge(e);
				if (vprog != source)
					s += vprog.getAllMatchings(this, threshold);
			}
		}
		return s;
	}

	/**
	 * Set by Graph.addElementVertex to the element's index in elementVertexList. getId returns
	 * this value instead of Vertex's global counter.
	 */
	public void setId(int i) {
		id = i;
	}

	@Override
	public int getId() {
		return id;
	}
}
