/*
 * Checks that the map orders keys by the given comparator and overwrites a repeated key, and that
 * a copy can change without touching the original.
 */
package cyvibex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cern.colt.function.IntComparator;

import org.junit.Test;

public class IntIntSortedMapTest {

	@Test
	public void keepsKeysInTheComparatorsOrderAndCopiesAreIndependent() {
		IntIntSortedMap map = new IntIntSortedMap(new IntComparator() {
			public int compare(int a, int b) {
				// b - a reverses the natural order, so keys come out largest first.
				return b - a;
			}
		});
		map.put(3, 30);
		map.put(10, 100);
		map.put(-2, -20);
		map.put(3, 33);
		assertArrayEquals(new int[] { 10, 3, -2 }, map.keys());
		assertEquals(33, map.get(3));

		IntIntSortedMap copy = new IntIntSortedMap(map);
		copy.put(7, 70);
		copy.remove(10);
		copy.put(3, 0);
		// The original still has key 10 and value 33 after the copy's changes.
		assertArrayEquals(new int[] { 10, 3, -2 }, map.keys());
		assertEquals(33, map.get(3));
		assertArrayEquals(new int[] { 7, 3, -2 }, copy.keys());
		assertFalse(copy.containsKey(10));
		assertEquals(3, new IntIntSortedMap(copy).size());
	}
}
