package fr.sydemex.wikidiffparser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Collects values and gives their statistics; with no values each statistic is 0.
 */
public class StatCalculator {
    private ArrayList<Long> values = new ArrayList<Long>();

    public void addValue(long value) {
	values.add(value);
    }

    public long getMin() {
	// With no values, this gives 0, the same as a real value of 0.
	return values.isEmpty() ? 0 : Collections.min(values);
    }

    public long getMax() {
	return values.isEmpty() ? 0 : Collections.max(values);
    }

    public double getMean() {
	if (values.isEmpty())
	    return 0;
	double sum = 0;
	for (long value : values)
	    sum += value;
	// Summed as a double, so longs above 2^53 lose precision.
	return sum / values.size();
    }

    /** Population standard deviation */
    public double getStandardDeviation() {
	if (values.isEmpty())
	    return 0;
	double mean = getMean();
	double sum = 0;
	for (long value : values)
	    sum += (value - mean) * (value - mean);
	// Divided by n, not n - 1: for 2 and 4 the mean is 3 and the deviation is 1.
	return Math.sqrt(sum / values.size());
    }

    /** For an even count, the mean of the two middle values */
    public double getMedian() {
	if (values.isEmpty())
	    return 0;
	// Sorts a copy, so values keeps the order in which they were added.
	ArrayList<Long> sorted = new ArrayList<Long>(values);
	Collections.sort(sorted);
	int middle = sorted.size() / 2;
	if (sorted.size() % 2 == 1)
	    return sorted.get(middle);
	// For 1, 3, 4 and 8 this gives (3 + 4) / 2.0 = 3.5.
	return (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
    }

    /** value -> number of times it was added */
    public HashMap<Long, Integer> getDistribution() {
	HashMap<Long, Integer> distribution = new HashMap<Long, Integer>();
	for (long value : values) {
	    Integer count = distribution.get(value);
	    distribution.put(value, count == null ? 1 : count + 1);
	}
	return distribution;
    }
}
