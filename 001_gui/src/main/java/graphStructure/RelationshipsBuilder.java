package graphStructure;

import decisionTree.DecisionTree;

import java.util.List;

import similarity.Tokenizer;

import utils.Parameters;

public class RelationshipsBuilder {
	private Graph graph;
	private DecisionTree decTree;

	public RelationshipsBuilder(Graph g) {
		graph = g;
	}
	
	public RelationshipsBuilder(Graph g, DecisionTree dect) {
		graph = g;
		decTree = dect;
	}


	public void buildRelationships() {
		List<ElementVertex> listEV = graph.getAllElementVertex();

		for (int i=0; i<listEV.size(); i++) {
			ElementVertex ev = listEV.get(i);
			buildToken(ev);
			if (!ev.getType().equals("")) buildRestriction(ev);
			if (!ev.isEmptyContextDescriptors()) buildContext(ev);
		}
		// Every element has its vertices before any pair is compared. Pairs start at j = i + 1,
		// so each unordered pair is compared once and never with itself.
		for (int i=0; i<listEV.size(); i++) {
			ElementVertex ev = listEV.get(i);
			for (int j=i+1; j<listEV.size(); j++) {
				ElementVertex ev2 = listEV.get(j);
				buildMatch(ev, ev2);
			}
		}	 
	}

	public void buildToken(ElementVertex ev) {
		Tokenizer tok = new Tokenizer(ev.label);
		List<String> tokens = tok.tokenize();
		if (tokens != null) {
			for (String s : tokens) {
				// Token vertices are shared between elements: a token vertex with the same label
				// is reused.
				Vertex temp = graph.searchVertex(s, "TokenVertex");
				if (temp == null) {
					temp = new TokenVertex(s);
					graph.addVertex(temp);
				}
				new TokenEdge(ev,temp);
				ev.addToken(s);
				System.out.println("Building token edge between " + ev.label + " and " + s);
			}
		}
	}

	public void buildContext(ElementVertex ev) {
		for(String s : ev.getContextDescriptors()) {
			Vertex temp = graph.searchVertex(s);
			if(temp == null) {
				temp = new ContextVertex(s);
				graph.addVertex(temp);
			}
			new ContextEdge(ev, temp);
			System.out.println("Building context edge between " + ev.label + " and " + s);
		}
	}

	public void buildRestriction(ElementVertex ev) {
		// Lookup is limited to restriction vertices, so a token or context vertex with the same
		// label is not reused here.
		Vertex temp = graph.searchVertex(ev.getType(), "RestrictionVertex");
		if(temp == null) {
			temp = new RestrictionVertex(ev.getType());
			graph.addVertex(temp);
		}
		new RestrictionEdge(ev, temp);
		System.out.println("Building restriction edge between " + ev.label + " and " + ev.getType());
	}


	public void buildMatch(ElementVertex ev1, ElementVertex ev2) {
		if(!ev1.schema.equals(ev2.schema)) {
				// The old-similarity state is reset before each pair, so DecisionTree.oldSim holds
				// this pair's value.
				decTree.resetOldSim();
				double sim = decTree.calculateSimilarity(ev1, ev2);
				double realSim = DecisionTree.oldSim;
				System.out.println("Match similarity between " + ev1.label + " and " + ev2.label + " : " + realSim + " ["+sim+"]");
				// The cut-off tests the tree's result, while the edge and its rule store the
				// old similarity.
				if(sim > Parameters.THRESHOLD_FOR_CREATING_MATCH_EDGE) {
					new MatchEdge(
							ev1, 
							ev2, 
							new PathRule("M", ev1.label+"~M~"+ev2.label, 1, realSim), 
							realSim
							);
				}
		}		
	}
	
}
