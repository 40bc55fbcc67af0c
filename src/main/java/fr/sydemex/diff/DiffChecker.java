package fr.sydemex.diff;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class DiffChecker {

	public static final String ERROR_DIR = "data/differrors";

	/**
	 * True when applying ops, in order, to t1 gives exactly t2.
	 */
	public static boolean check(String t1, String t2, Diff.Operation[] ops) {
		StringBuilder result = new StringBuilder();
		int pos = 0, lastFrom = 0;
		for (Diff.Operation op : ops) {
			// MOVE operations leave the checked text unchanged.
			if (op.type == Diff.Type.MOVE)
				continue;
			// an INSERT may follow a DELETE at the same offset (a replacement)
			boolean replacement = op.type == Diff.Type.INSERT && op.from == lastFrom;
			// The operations must come in offset order. An INSERT may be at an offset before pos
			// only right after a DELETE at that offset. For example, DELETE 4 of length 5 sets pos
			// to 9, and an INSERT at 4 is then still accepted.
			if (op.from > t1.length() || (op.from < pos && !replacement))
				return false;
			if (op.from > pos) {
				result.append(t1, pos, op.from);
				pos = op.from;
			}
			lastFrom = op.from;
			if (op.type == Diff.Type.DELETE) {
				// A DELETE that runs past the end fails, e.g. 10 + 9 > 13 for a 13-character text.
				if (pos + op.length > t1.length())
					return false;
				pos += op.length;
			} else {
				result.append(op.contents);
			}
		}
		// Copies the text that follows the last operation.
		result.append(t1.substring(pos));
		return result.toString().equals(t2);
	}

	/**
	 * Prints the title and writes both texts into data/differrors/, a folder that can be loaded to
	 * replay the diff.
	 */
	public static void logDiffError(String title, String t1, String t2, Diff.Operation[] ops) {
		System.err.println("Diff error: " + title);
		File dir = new File(ERROR_DIR);
		dir.mkdirs();
		try {
			// The same two names are written every time, so only the last error is kept.
			write(new File(dir, "1.txt"), t1);
			write(new File(dir, "2.txt"), t2);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void write(File file, String text) throws IOException {
		Writer out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
