/*
 * Holds the matching graph. vertexList has every vertex, elementVertexList has the schema
 * elements, and entryPointList has the elements from which walks start. Propagation has each
 * element search rule paths, which creates or updates match edges. It then scales similarities so
 * the largest is at most 1. Walks share Vertex's static alreadyTraversedEdges, so each one begins
 * with Vertex.parcoursInit().
 */
package graphStructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.DotToJpegConvertor;
import utils.Parameters;
import utils.Ressources;

public class Graph {
	public ArrayList<Vertex> vertexList;
	public ArrayList<ElementVertex> elementVertexList;
	public ArrayList<ElementVertex> entryPointList;
	private Object dotString;

	private int iteration;

	public Graph() {
		vertexList = new ArrayList<Vertex>();
		elementVertexList = new ArrayList<ElementVertex>();
		entryPointList = new ArrayList<ElementVertex>();
	}

	public void addVertex(Vertex v) {
		vertexList.add(v);
	}

	public void addElementVertex(ElementVertex v) {
		// The id is the list size before insertion, so the first element gets 0 and the third gets
		// 2.
		v.setId(elementVertexList.size());
		elementVertexList.add(v);
		vertexList.add(v);
	}

	public List<Vertex> getAllVertex() {
		return vertexList;
	}

	public List<ElementVertex> getAllElementVertex() {
		return elementVertexList;
	}

	public int getNbVertex() {
		return vertexList.size();
	}

	public int getNbElementVertex() {
		return elementVertexList.size();
	}

	/**
	 * Entry points are also ordinary elements, so they are registered in all three lists.
	 */
	public void addEntryPoint(ElementVertex v) {
		addElementVertex(v);
		entryPointList.add(v);
	}

	/**
	 * Returns the first vertex of any kind whose label matches, or null if none does.
	 */
	public Vertex searchVertex(String s) {
		Vertex ret = null;
		for(Vertex v : vertexList) {
			if (v.label.equals(s)) {
				ret = v;
				break;
			}
		}
		return ret;
	}

	/**
	 * typeVertex is compared with the simple class name, for example "TokenVertex".
	 */
	public Vertex searchVertex(String s, String typeVertex) {
		Vertex ret = null;
		for(Vertex v : vertexList) {
			if (v.label.equals(s) && v.getClass().getSimpleName().equals(typeVertex)) {
				ret = v;
				break;
			}			
		}
		return ret;
	}

	/**
	 * Marks every edge reachable from any entry point and returns the shared visited list. Returns
	 * null when there are no entry points.
	 */
	public List<Edge> getAllEdges() {
		if (entryPointList.size() > 0) {
			Vertex.parcoursInit();
			for (int i=0; i<entryPointList.size(); i++) {
				entryPointList.get(i).parcoursToMarkEdges();
			}
			return Vertex.alreadyTraversedEdges;
		} else {
			return null;
		}
	}

	public void printGraph() {
	}

	/**
	 * Two passes, each preceded by parcoursInit because both use the shared visited list. The
	 * first finds the largest similarity; the second divides by it.
	 */
	private void normalizeSimValues() {
		double maxSim = 0;
		Vertex.parcoursInit();
		for (int i=0; i<entryPointList.size(); i++) {
			double newSim = entryPointList.get(i).getMaxSim();
			if (newSim > maxSim) maxSim = newSim;
		}
		// If the maximum is at most 1, nothing changes. With a maximum of 2.5, a similarity of 1.0
		// becomes 0.4.
		if (maxSim <= 1) return;
		Vertex.parcoursInit();
		for (int i=0; i<entryPointList.size(); i++) {
			entryPointList.get(i).normalizeSimValue(maxSim);
		}
	}

	/**
	 * Repeats rounds until every element returns 0 in the same round.
	 */
	public void propagate_OLD() {
		iteration = 0;
		int ret = 0;
		do {
			iteration++;
			System.out.println("**** Propagating at iteration " + iteration);
			ret = 0;
			for (ElementVertex ev : elementVertexList) {
				ret += ev.searchRule2("", "", ev, null, iteration);
			}
		} while (ret != 0);
		normalizeSimValues();
		System.out.println("\n **** FINAL MATCHINGS (after "+iteration+" iterations)****");
	}

	/**
	 * Runs exactly three rounds over every element, passing the round number into created rules,
	 * then normalizes.
	 */
	public void propagate() {
		iteration = 0;
		do {
			iteration++;
			System.out.println("**** Propagating at iteration " + iteration);
			int ret = 0;
			for (ElementVertex ev : elementVertexList) {
				ret += ev.searchRule2("", "", ev, null, iteration);
			}
		} while (iteration < 3);
		normalizeSimValues();
		System.out.println("\n **** FINAL MATCHINGS (after "+iteration+" iterations)****");
	}

	public String getAllMatchings(double threshold) {
		// Every schema's entry points are walked, so matches between any two schemas are listed.
		String s = "";
		for (ElementVertex entryPoint : entryPointList)
			s += entryPoint.getAllMatchings(null, threshold);
		return s;
	}
	
	public void printMatchings() {
		// Starts only from the first entry point; get(0) throws IndexOutOfBoundsException when
		// there are none.
		entryPointList.get(0).printMatchings(null);
	}
	
	public String getImagePath() {
		String path = Parameters.dotRep + "/" + "dt" + this.toDot().hashCode() + ".jpg";
		if(!Ressources.exists(path)) {
			try {
				DotToJpegConvertor.createImage(this.toDot(), path);
			} catch(IOException e) {
				System.out.println("Could not generate image " + path);
			}
		}
		return path;
	}
	
	private String toDot() {
		return null;
	}
}
