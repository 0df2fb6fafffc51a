/*
 * Orders objects by an integer key that subclasses supply through hashValue.
 */
package pareto;

import java.util.Comparator;

public abstract class HashComparator<T> implements Comparator<T> {

	public abstract int hashValue(T object);

	public int compare(T o1, T o2) {
		return hashValue(o1)-hashValue(o2);
	}

}
