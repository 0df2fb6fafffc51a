/*
 * Each of the three methods throws java.lang.Error as soon as it is called. This string measure
 * therefore never returns a similarity, a name or a collection of measures, and callers get an
 * unchecked Error instead.
 */
package similarity.secondstring;

import java.util.Collection;

import similarity.SimMeasure;
import similarity.StringSimMeasure;

public class SecondStringWrapper extends StringSimMeasure {
	
	@Override
	public double computeSim(String e1, String e2) {
		throw new Error("Unresolved compilation problem: \n\tdistance cannot be resolved\n");
	}
	
	@Override
	public String getMeasureName() {
		throw new Error("Unresolved compilation problem: \n\tdistance cannot be resolved\n");
	}

	public Collection<SimMeasure> getAllMeasures() {
		throw new Error("Unresolved compilation problem: \n");
	}

}
