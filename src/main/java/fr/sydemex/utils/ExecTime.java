package fr.sydemex.utils;

import java.util.HashMap;

/**
 * Named stopwatches: start and pause add up the time, end prints the total and resets it.
 */
public class ExecTime {

	private static boolean enabled = true;
	/** time added up so far, in nanoseconds */
	private static final HashMap<String, Long> totals = new HashMap<String, Long>();
	/** start time of the stopwatches that are running */
	private static final HashMap<String, Long> starts = new HashMap<String, Long>();

	/**
	 * Disabling keeps the totals and the running stopwatches as they are.
	 */
	public static synchronized void enable(boolean enable) {
		enabled = enable;
	}

	public static synchronized void start(String name) {
		if (!enabled)
			return;
		// Starting again without a pause drops the interval that was running.
		starts.put(name, System.nanoTime());
		// The total grows across start/pause pairs until end.
		if (!totals.containsKey(name))
			totals.put(name, 0L);
	}

	public static synchronized void pause(String name) {
		if (!enabled)
			return;
		Long start = starts.remove(name);
		// Pausing a stopwatch that is not running does nothing.
		if (start != null)
			totals.put(name, totals.get(name) + System.nanoTime() - start);
	}

	public static synchronized void end(String name) {
		if (!enabled)
			return;
		// Pausing first adds the running interval to the total.
		pause(name);
		Long total = totals.remove(name);
		// a stopwatch that never started prints nothing
		if (total != null)
			System.out.println(name + ": " + (total / 1000000) + " ms");
	}
}
