/*
 * Declares a map type with no members of its own; each of its three constructors only forwards its
 * argument to the matching RBTree constructor.
 */
package cyvibex.utils;

import cern.colt.function.IntComparator;

public class IntIntSortedMap extends RBTree {

	public IntIntSortedMap(IntIntSortedMap set) {
		super(set);
	}

	public IntIntSortedMap() {
	}

	public IntIntSortedMap(IntComparator cmp) {
		super(cmp);
	}
}
