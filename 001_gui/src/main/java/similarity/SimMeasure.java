/*
 * Base for similarity measures, each loaded by its simple class name from
 * Parameters.measuresPackage through its public no-argument constructor. getAllMeasureNames lists
 * the class files of that package's directory under Parameters.classPath when the directory
 * exists, and falls back to a fixed list otherwise; getAllMeasures instantiates every listed name
 * and can leave out INetMeasure implementations. Equality, hash code and ordering depend only on
 * the runtime class, so two instances of one measure count as the same in sets and sorted
 * collections.
 */
package similarity;

import graphStructure.Vertex;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import utils.Parameters;

public abstract class SimMeasure implements Comparable{

	
	public static SimMeasure fromName(String name) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException{
		// Example: "Jaccard" loads the class measuresPackage + ".Jaccard".
		return fromClass(Class.forName(Parameters.measuresPackage+"."+name));		 
	}
	
	public String getMeasureName() {
		return this.getClass().getSimpleName();
	}
	
	private static SimMeasure fromClass(Class c) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		//objet Class représentant les params de la méthode
	    Class[] paramTypes = new Class[0];
	    
	    
	    Object[] paramList = new Object[0];
	    
	    
	    // A class without a public no-argument constructor raises NoSuchMethodException here.
	    return ((SimMeasure)c.getConstructor(paramTypes).newInstance(paramList));
	}
	
	public static String[] getAllMeasureNames() throws IllegalArgumentException, SecurityException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		String[] result = {
				"DescriptionContext",
				"Equality",
				"Jaccard",
				"Suffix",
				"TypeComparatorMeasure",
				"TriGrams",
				"Levenhstein",
				
				"NeighborhoodContext",
				"Prefix",
				
				
				"TokenComparator",
				"WordnetRelationship",

				"TokenContextComparator"
				,"LeafComparatorMeasure"
				,"LabelsSize"
				
		};
		// The package name becomes a directory by turning each dot into the file separator.
		File file = new File(Parameters.classPath+Parameters.getFileSeparator()+Parameters.measuresPackage.replace('.', Parameters.getFileSeparator()));
		// if the package directory definitely exists...
		if(file!=null && file.exists()) {
			String[] classFiles = file.list();
			result = new String[classFiles.length];
			// every element in the list is suffixed with ".class", we need to remove it.
			for(int i=0; i<result.length; i++) {
				// Each file name loses its last six characters, ".class": "Jaccard.class" gives
				// "Jaccard".
				result[i]=classFiles[i].substring(0,classFiles[i].length()-6);
			}
				return result;
		}
		return result;
		
	}
	
	public static List<SimMeasure> getAllMeasures(boolean useNetMeasure) throws ClassNotFoundException, IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		List<SimMeasure> measures = new ArrayList<SimMeasure>();
		String names[] = getAllMeasureNames();
		SimMeasure m;
		for(String className:names) {
			m = SimMeasure.fromName(className);
			
			// Measures implementing INetMeasure are kept only when useNetMeasure is true.
			if(useNetMeasure || !INetMeasure.class.isAssignableFrom(m.getClass())) {
				measures.add(m);
			}
				
		}
		return measures;
	}
	
	public abstract String computeSim(Vertex ev1, Vertex ev2);
	
	
	public String toString() {
		return this.getClass().getSimpleName();
	}


	public abstract String getPossibleValues();
	
	public static void main (String s[]) throws IllegalArgumentException, SecurityException, ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		SimMeasure.getAllMeasureNames();
		SimMeasure.fromName("WeightedNeighbour");
	}
	
	// equality is decided over the class, as now a measure cannot be instanciated with parameters
	public boolean equals(Object obj) {
		// Any two instances of the same class are equal, whatever their state.
		return this.getClass().equals(obj.getClass());
	}

	public int hashCode() {
		return this.getClass().hashCode();
	}

	public static int getNbMeasures() {
		try {
			// Returns 0 when loading any measure fails.
			return getAllMeasures(true).size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int compareTo(Object o) {
		// Orders measures alphabetically by simple class name.
		return this.getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
	}

	public abstract double computeSimScore(Vertex ev1, Vertex ev2);
}
