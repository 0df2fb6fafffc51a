package pareto;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Keeps elements in two TreeSets ordered by two criteria and two maps from each criterion's
 * hashValue to its element; add keeps all four in step.
 */
public class ParetoOptimalSet <T> {

	private SortedSet<T> sortedset1;
	private SortedSet<T> sortedset2;
	private HashMap<Integer,T> hashSet1;
	private HashMap<Integer,T> hashSet2;
	private HashComparator<T> comparator1;
	private HashComparator<T> comparator2;
	
	public ParetoOptimalSet(HashComparator<T> comparator1, HashComparator<T> comparator2) {
		this.comparator1 = comparator1;
		this.comparator2 = comparator2;
		sortedset1 = new TreeSet<T>(comparator1);
		sortedset2 = new TreeSet<T>(comparator2);
		hashSet1 = new HashMap<Integer,T>();
		hashSet2 = new HashMap<Integer,T>();
	}
	
	/**
	 * An element that dominates or equals t, else one that t dominates, else null. Both hash
	 * values are criteria where higher is better, and comparator2 orders the better element first,
	 * so add rejects t in the first case and puts t in place of the element in the second.
	 */
	public T findNext(T t) {
		T dominated = null;
		for (T e : sortedset1) {
			int d1 = comparator1.hashValue(t) - comparator1.hashValue(e);
			int d2 = comparator2.hashValue(t) - comparator2.hashValue(e);
			if (d1 <= 0 && d2 <= 0)
				return e;
			if (d1 >= 0 && d2 >= 0)
				dominated = e;
		}
		return dominated;
	}
	
	
	public boolean add(T t) {
		T next = findNext(t);
		if (next==null) {
			sortedset1.add(t);
			sortedset2.add(t);
			hashSet1.put(comparator1.hashValue(t), t);
			hashSet2.put(comparator2.hashValue(t), t);
			return true;
		} else if (comparator2.compare(t, next)<0) {
			// All four structures are cleared of next before t goes in, so no stale entry stays
			// under next's hashValues.
			sortedset1.remove(next);
			sortedset2.remove(next);
			hashSet1.remove(comparator1.hashValue(next));
			hashSet2.remove(comparator2.hashValue(next));
			// t may dominate other elements too; adding it again replaces them one by one.
			return add(t);
		} 
			return false;
	}
	
	public SortedSet<Integer> getCriterion1Values() {
		// A new sorted copy of the keys, so changes to it do not reach the map.
		return new TreeSet(hashSet1.keySet());
	}
	
	public SortedSet<Integer> getCriterion2Values() {
		return new TreeSet(hashSet2.keySet());
	}

	public SortedSet<T> sortByCriterion1() {
		// Returns the live set, not a copy, so callers' changes alter this object.
		return sortedset1;
	}
	
	public SortedSet<T> sortByCriterion2() {
		return sortedset2;
	}
	
	public T getElementWithCriterion1(int i) {
		return hashSet1.get(i);
	}
	
	public T getElementWithCriterion2(int i) {
		return hashSet2.get(i);
	}
}
