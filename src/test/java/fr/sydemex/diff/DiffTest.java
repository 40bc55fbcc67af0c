/*
 * Checks PonsDiff scripts by replaying them with DiffChecker and checks a replacement's exact
 * operations. It also checks which revisions getShortestDiffPath keeps, on small files.
 */
package fr.sydemex.diff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.sydemex.diff.methods.PonsDiff;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

public class DiffTest {

	static void assertApplies(String t1, String t2) {
		Diff diff = DiffUtils.createDiff(PonsDiff.class, t1, t2);
		assertTrue(t1 + " -> " + t2, DiffChecker.check(t1, t2, diff.getDiffs()));
	}

	@Test
	public void ponsDiffGivesAScriptThatTheCheckerAccepts() {
		assertApplies("one two\rthree\r", "one two\rthree\rfour five\r");    // insert at the end
		assertApplies("one two\rthree\r", "zero one two\rthree\r");          // insert at the start
		assertApplies("one two\rthree\rfour\r", "one\rfour\r");              // deletes across a line end
		assertApplies("the brown fox\r", "the red fox\r");                   // replacement
		// An empty old text gives one insert at offset 0; an empty new text gives one delete of
		// all of it.
		assertApplies("", "new text\r");
		assertApplies("old text\r", "");
	}

	@Test
	public void aReplacementIsADeleteThenAnInsertAtTheSameOffset() {
		PonsDiff diff = new PonsDiff("the brown fox", "the red fox");
		Diff.Operation[] ops = diff.getDiffs();
		assertEquals(2, ops.length);
		assertEquals(Diff.Type.DELETE, ops[0].type);
		// "brown" starts after "the " at offset 4 and has 5 characters; the insert of "red" shares
		// offset 4.
		assertEquals(4, ops[0].from);
		assertEquals(5, ops[0].length);
		assertEquals(Diff.Type.INSERT, ops[1].type);
		assertEquals(4, ops[1].from);
		assertEquals("red", ops[1].contents);
		assertEquals(1, diff.getInsertCount());
		assertEquals(1, diff.getDeleteCount());
		assertEquals(8, DiffUtils.getEditDistance(ops));
		assertEquals(0, new PonsDiff("same\r", "same\r").getDiffs().length);
	}

	@Test
	public void theCheckerRejectsAWrongScript() {
		Diff.Operation[] ops = { new Diff.Operation(Diff.Type.DELETE, 4, 5, null) };
		assertFalse(DiffChecker.check("the brown fox", "the red fox", ops));
		// Offset 10 lies inside the 13-character text, but 10 + 9 = 19 passes its end, so the
		// checker rejects the script.
		Diff.Operation[] pastTheEnd = { new Diff.Operation(Diff.Type.DELETE, 10, 9, null) };
		assertFalse(DiffChecker.check("the brown fox", "the brown ", pastTheEnd));
	}

	static String[] files(String... texts) throws Exception {
		File dir = Files.createTempDirectory("path").toFile();
		String[] files = new String[texts.length];
		for (int i = 0; i < texts.length; i++) {
			files[i] = new File(dir, "r" + i + ".txt").getPath();
			FileWriter out = new FileWriter(files[i]);
			out.write(texts[i]);
			out.close();
		}
		return files;
	}

	@Test
	public void theShortestPathSkipsARevertedDetour() throws Exception {
		String[] f = files("alpha beta gamma\n", "alpha beta gamma vandalism vandalism vandalism\n",
				"alpha beta gamma delta\n", "alpha beta gamma delta epsilon\n");
		// Step 0 to 2 inserts " delta", 6 characters, cost 36, while any route through the
		// vandalised revision costs at least 30² = 900. Step 2 to 3 adds 8², for a total of 100,
		// below 14² = 196 from revision 0.
		assertArrayEquals(new String[] { f[0], f[2], f[3] }, DiffUtils.getShortestDiffPath(f, PonsDiff.class));
	}

	@Test
	public void theShortestPathKeepsASteadySeriesOfEdits() throws Exception {
		String[] f = files("a\n", "a bb\n", "a bb cc\n", "a bb cc dd\n");
		// Each step inserts 3 characters, so the path costs 9 + 9 + 9 = 27. That beats 0 to 3
		// directly at 9² = 81, or 0, 1, 3 at 9 + 36 = 45.
		assertArrayEquals(f, DiffUtils.getShortestDiffPath(f, PonsDiff.class));
	}
}
