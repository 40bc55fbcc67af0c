package cyvibex.utils;

import cern.colt.function.IntComparator;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sorted map from int keys to int values, in the order of an IntComparator (natural order by
 * default).
 */
public class RBTree {

	/**
	 * Kept so that the copy constructor can give the copy the same order.
	 */
	protected final IntComparator comparator;
	protected final TreeMap<Integer, Integer> entries;

	public RBTree() {
		this(new IntComparator() {
			public int compare(int a, int b) {
				return Integer.compare(a, b);
			}
		});
	}

	public RBTree(final IntComparator comparator) {
		this.comparator = comparator;
		// TreeMap also uses the comparator to tell keys apart, so keys that it calls equal share
		// one entry.
		entries = new TreeMap<Integer, Integer>(new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return comparator.compare(a, b);
			}
		});
	}

	/** An independent copy, with the same order and entries */
	public RBTree(RBTree tree) {
		this(tree.comparator);
		// The entries are boxed Integers, which cannot change, so later puts on either map leave
		// the other as it was.
		entries.putAll(tree.entries);
	}

	public void put(int key, int value) {
		entries.put(key, value);
	}

	/** The value of key, or 0 when the key is absent */
	public int get(int key) {
		Integer value = entries.get(key);
		// A stored 0 and an absent key give the same result; containsKey tells them apart.
		return value == null ? 0 : value;
	}

	public boolean containsKey(int key) {
		return entries.containsKey(key);
	}

	/** Returns whether the key was there */
	public boolean remove(int key) {
		return entries.remove(key) != null;
	}

	public int size() {
		return entries.size();
	}

	/** The keys, in order */
	public int[] keys() {
		int[] keys = new int[entries.size()];
		int i = 0;
		// entrySet iterates in the comparator's order, so the array comes out sorted.
		for (Map.Entry<Integer, Integer> entry : entries.entrySet())
			keys[i++] = entry.getKey();
		return keys;
	}
}
