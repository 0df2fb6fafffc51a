/*
 * Acts as the expert oracle that labels vertex pairs as a true match or not. The constructor loads
 * "path;path" couples from a mapping file and skips lines that start with '#'. computeSim answers
 * "True" when two element paths form a listed couple in either order. This supplies the class
 * attribute {True,False} for the ARFF data.
 */
package learning;

import graphStructure.ElementVertex;
import graphStructure.Vertex;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import similarity.SimMeasure;

public class Expert extends SimMeasure {

	private List<String[]> couples = new ArrayList<String[]>();
	
	public Expert(String expertMappings) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(expertMappings));
		try {
			String line = reader.readLine();
			while (line!=null){			
				if (line.charAt(0) != '#'){
					// Only the first two fields are used; any extra fields are ignored.
					String[] couple=line.split(";");
					System.out.println(couple[0] + " should map with " + couple[1]);
					couples.add(couple);
				}				
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}
	
	@Override
	public String computeSim(Vertex ev1, Vertex ev2) {
		// Both vertices must be ElementVertex, since only their path field is compared.
		String p1 = ((ElementVertex) ev1).path, p2 = ((ElementVertex) ev2).path;
		// A linear scan over all couples, so each pair check costs time in proportion to the
		// mapping size.
		for (String[] couple : couples)
			if (comparePath(p1, p2, couple[0], couple[1]))
				return "True";
		
		return "False";
	}
	
	/**
	 * The order of the two paths does not matter, so paths a and b match the couple "b;a".
	 */
	private boolean comparePath(String p1, String p2, String e1, String e2) {
		if ((p1.equals(e1) && p2.equals(e2)) || (p1.equals(e2) && p2.equals(e1)))
			return true;
		
		return false;
	}


	
	
	@Override
	public String getPossibleValues() { return "{True,False}";	}

	@Override
	public double computeSimScore(Vertex ev1, Vertex ev2) {
		// The numeric form of the label: 1 for True and 0 otherwise.
		return computeSim(ev1, ev2).equals("True")?1:0;
	}



}
