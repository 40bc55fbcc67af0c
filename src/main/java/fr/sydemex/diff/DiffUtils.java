package fr.sydemex.diff;

import fr.sydemex.diffanimation.Document;

import java.util.ArrayList;
import java.util.Collections;

public class DiffUtils {

	/**
	 * Builds the diff with the method's (String, String) constructor.
	 */
	public static Diff createDiff(Class method, String t1, String t2) {
		try {
			// The method needs a public (String, String) constructor. Any failure, including one
			// thrown by that constructor, becomes an IllegalArgumentException.
			return (Diff) method.getConstructor(String.class, String.class).newInstance(t1, t2);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot run diff method " + method.getName(), e);
		}
	}

	/** Characters inserted plus characters deleted */
	public static int getEditDistance(Diff.Operation[] ops) {
		int distance = 0;
		for (Diff.Operation op : ops) {
			// MOVE does not count. Replacing "brown" by "red" gives 5 + 3 = 8.
			if (op.type == Diff.Type.INSERT || op.type == Diff.Type.DELETE)
				distance += op.length;
		}
		return distance;
	}

	/**
	 * The path of revisions from the first file to the last, forward in time, whose steps' squared
	 * edit distances add up to the least. A detour that a later revision reverts costs more than
	 * the direct step, while a steady series of edits costs less step by step.
	 */
	public static String[] getShortestDiffPath(String[] files, Class method) {
		int n = files.length;
		// With fewer than two files, nothing is read or diffed.
		if (n < 2)
			return files.clone();
		String[] texts = new String[n];
		for (int i = 0; i < n; i++)
			texts[i] = Document.fileReader(files[i]);

		double[] cost = new double[n];
		int[] previous = new int[n];
		// cost[j] is the least cost from the first file to file j, and cost[0] is 0. This needs
		// n(n-1)/2 diffs.
		for (int j = 1; j < n; j++) {
			cost[j] = Double.MAX_VALUE;
			for (int i = 0; i < j; i++) {
				double d = getEditDistance(createDiff(method, texts[i], texts[j]).getDiffs());
				// Squaring favours small steps: one step of 10 costs 100, two steps of 5 cost 50.
				if (cost[i] + d * d < cost[j]) {
					cost[j] = cost[i] + d * d;
					previous[j] = i;
				}
			}
		}

		ArrayList<String> path = new ArrayList<String>();
		// previous[j] is always below j, so the walk ends at file 0.
		for (int j = n - 1; j != 0; j = previous[j])
			path.add(files[j]);
		path.add(files[0]);
		Collections.reverse(path);
		return path.toArray(new String[path.size()]);
	}
}
