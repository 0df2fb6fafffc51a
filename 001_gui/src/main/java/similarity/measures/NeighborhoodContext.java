/*
 * Measures how alike the neighbourhoods of two vertices are, as the cosine of two weighted label
 * vectors. computeSimScore first calls init, which stores both vertices and builds a list for
 * each: its own label at weight 1, plus the label of every vertex reached across a StructuralEdge
 * at weight 0.75. It then folds repeated labels into sums and lines both lists up on the same
 * label order before taking the cosine. The four fields are overwritten on every call and keep the
 * last pair's data.
 */
package similarity.measures;

import graphStructure.Edge;
import graphStructure.Vertex;

import java.util.LinkedList;
import java.util.Vector;

import similarity.NumericalSimMeasure;
import similarity.WeightedNeighbour;

public class NeighborhoodContext extends NumericalSimMeasure {

	Vertex vertex1;
	LinkedList<WeightedNeighbour> ll1;

	Vertex vertex2;
	LinkedList<WeightedNeighbour> ll2;
	
	private void init(Vertex ev1, Vertex ev2){
		vertex1 = ev1;
		vertex2 = ev2;
		
		ll1 = findNeighbourhood(ev1);
		ll2 = findNeighbourhood(ev2);
	}
	
	private LinkedList<WeightedNeighbour> findNeighbourhood(Vertex ev1){
	
		LinkedList<WeightedNeighbour> l1 = new LinkedList<WeightedNeighbour>();
		
		l1.add(new WeightedNeighbour(ev1.label,1));
		
		for(int i = 0; i < ev1.edgesList.size(); i++){
			Edge e = ev1.edgesList.get(i);
			
			// Edges are matched by simple class name, so only classes named exactly StructuralEdge
			// add neighbours.
			if(e.getClass().getSimpleName().equals("StructuralEdge")){
				Vertex vprog = ev1.getNextVertexFromEdge(e);
				l1.add(new WeightedNeighbour(vprog.label, 0.75));
				}

		}
		return l1;
	}

	
	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2){
		
		init(ev1, ev2);
		
		// Copies are taken because the loops below remove entries as they go.
		LinkedList<WeightedNeighbour> l1 = new LinkedList<WeightedNeighbour>(ll1);
		LinkedList<WeightedNeighbour> l2 = new LinkedList<WeightedNeighbour>(ll2);

		Vector<Double> newVect1 = new Vector<Double>();
		Vector<Double> newVect2 = new Vector<Double>();
		
		while(!l1.isEmpty()){
			WeightedNeighbour tempWN1 = l1.remove(0);
			double nb = tempWN1.weight;

			//-- merge duplicates of tempWN1 in l1 --//
			for(int i = 0; i < l1.size(); i++){
				WeightedNeighbour tempWN2 = l1.get(i);

				if(tempWN1.neighbour.equals(tempWN2.neighbour)){
					nb += tempWN2.weight;
					// Decrementing i keeps the scan on the element that slid into the removed
					// slot.
					l1.remove(i--);
					
				}
			}
			newVect1.add(nb);

			//-- ll2 has to be cleaned --//
			nb = 0;
			for(int i = 0; i < l2.size(); i++){
				WeightedNeighbour tempWN2 = l2.get(i);

				if(tempWN1.neighbour.equals(tempWN2.neighbour)){
					nb += tempWN2.weight;
					l2.remove(i--);

				}
			}
			newVect2.add(nb);


		}
		
		//-- The non common neighbours for l2 --//
		while(!l2.isEmpty()){
			WeightedNeighbour tempWN1 = l2.remove(0);
			double nb = tempWN1.weight;

			for(int i = 0; i < l2.size(); i++){
				WeightedNeighbour tempWN2 = l2.get(i);

				if(tempWN1.neighbour.equals(tempWN2.neighbour)){
					nb += tempWN2.weight;
					l2.remove(i--);
					
				}
			}
			// Labels found only around the second vertex get 0 in the first vector.
			newVect1.add(0.0);
			newVect2.add(nb);

		}

		double num=0;
		double denom1=0 , denom2=0;

		for(int i=0;i<newVect1.size();i++){
			num += (newVect1.get(i)*newVect2.get(i));
			denom1 += (newVect1.get(i)*newVect1.get(i));
			denom2 += (newVect2.get(i)*newVect2.get(i));
		}

		denom1=Math.sqrt(denom1);
		denom2=Math.sqrt(denom2);
		
		// Both norms are positive because each vector contains its own vertex's weight-1 label.
		// For example, A with neighbour B against A with neighbour C gives vectors [1,0.75,0] and
		// [1,0,0.75], so the result is 1/(1.25*1.25) = 0.64.
		return (num/(denom1 * denom2));
	}

}
