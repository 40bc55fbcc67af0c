/*
 * Runs WikiDiffParser.main on a small generated edit history of three pages and compares the
 * statistics files it writes under data/wikistats. It then checks StatCalculator directly: median,
 * mean, population deviation, extremes, distribution counts and its results with no values.
 */
package fr.sydemex.wikidiffparser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class WikiDiffParserTest {

	/**
	 * Reads the whole output file for one statistic, resolved against the working directory.
	 */
	static String result(String name) throws Exception {
		return new String(Files.readAllBytes(new File("data/wikistats", name + ".txt").toPath()));
	}

	@Test
	public void writesTheStatisticsOfTheFileItIsGiven() throws Exception {
		// Created first so the listing and reads below find the folder the parser writes into.
		new File("data/wikistats").mkdirs();
		File xml = File.createTempFile("edits", ".xml");
		FileWriter out = new FileWriter(xml);
		out.write("<history><page><insert length=\"10\"/><insert length=\"4\"/><delete length=\"3\"/><move length=\"7\"/></page>"
				+ "<page><insert length=\"6\"/><delete length=\"5\"/><delete length=\"1\"/></page><page/></history>");
		out.close();

		WikiDiffParser.main(new String[] { xml.getPath() });

		assertEquals(13, new File("data/wikistats").list().length);
		// Totals across all pages: insert lengths 10+4+6 give 20, delete lengths 3+5+1 give 9.
		assertEquals("Insertions: 3 (20)\nDeletions: 3 (9)\nMoves:1 (7)", result("overallStats"));
		// inserts per page: 2, 1 and 0
		assertEquals("Min: 0\nMax: 2\nMean: 1.0\nDev: " + Math.sqrt(2 / 3.0) + "\nMed: 1.0\n", result("insertionStats"));
		String sizes = result("insertionSizeStats");    // 14, 6 and 0 characters
		// Only the text around Dev is compared exactly; the mean here is 20/3, about 6.67.
		assertEquals("Min: 0\nMax: 14\nMean: " + (20 / 3.0) + "\n", sizes.substring(0, sizes.indexOf("Dev")));
		assertEquals("Med: 6.0\n", sizes.substring(sizes.indexOf("Med")));
		// Deleted characters per page are 3, 6 and 0, three distinct values, so three lines.
		assertEquals(3, result("deletionSizeDistrib").split("\n").length);
		// Moves per page are 1, 0 and 0; the lines are sorted so the check does not depend on the
		// order they were written in.
		assertEquals("0 2\n1 1\n", sorted(result("moveDistrib")));
	}

	static String sorted(String lines) {
		String[] parts = lines.split("\n");
		java.util.Arrays.sort(parts);
		return String.join("\n", parts) + "\n";
	}

	@Test
	public void statCalculatorRules() {
		StatCalculator calc = new StatCalculator();
		for (long v : new long[] { 9, 2, 5 })
			calc.addValue(v);
		// Sorted, the values are 2, 5, 9, and with an odd count the middle one is the median.
		assertEquals(5, calc.getMedian(), 0);
		for (long v : new long[] { 4, 4, 4, 5, 7 })
			calc.addValue(v);
		assertEquals(4.5, calc.getMedian(), 0);    // mean of the two middle values
		assertEquals(5, calc.getMean(), 0);
		// The eight values sum to 40; their squared deviations from 5 sum to 32, and 32/8 = 4
		// gives a root of 2.
		assertEquals(2, calc.getStandardDeviation(), 1e-12);    // population deviation
		assertEquals(2, calc.getMin());
		assertEquals(9, calc.getMax());
		assertEquals(Integer.valueOf(3), calc.getDistribution().get(4L));
		StatCalculator none = new StatCalculator();
		// With no values, the median and deviation come back as 0.
		assertEquals(0, none.getMedian(), 0);
		assertEquals(0, none.getStandardDeviation(), 0);
		assertEquals(0, none.getDistribution().size());
	}
}
