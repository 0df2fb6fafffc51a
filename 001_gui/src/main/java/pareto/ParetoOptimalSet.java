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
	 * Always returns null here, so add always takes the first branch.
	 */
	public T findNext(T t) {
		return null;
	}
	
	
	public boolean add(T t) {
		T next = findNext(t);
		// A later element with an equal hashValue silently replaces the earlier one in the maps,
		// while the TreeSets keep the earlier one.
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
			sortedset1.add(t);
			sortedset2.add(t);
			hashSet1.put(comparator1.hashValue(t), t);
			hashSet2.put(comparator2.hashValue(t), t);
			return true;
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
