package fr.sydemex.diff.methods;

import fr.sydemex.diff.Diff;

import java.util.ArrayList;
import java.util.List;

import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;

/**
 * A minimal edit script over word tokens: a run of letters or digits, or any other single
 * character (so spaces and line ends are tokens of their own). The token diff is turned into
 * character operations on the old text; a replaced run gives a DELETE followed by an INSERT at
 * the same offset.
 */
public class PonsDiff extends Diff {

	private int insertCount = 0;
	private int deleteCount = 0;

	public PonsDiff(String oldText, String newText) {
		List<String> oldTokens = tokenize(oldText);
		List<String> newTokens = tokenize(newText);
		// offset of each old token in the old text, plus the text length at the end
		int[] offsets = new int[oldTokens.size() + 1];
		for (int i = 0; i < oldTokens.size(); i++)
			offsets[i + 1] = offsets[i] + oldTokens.get(i).length();

		ArrayList<Operation> ops = new ArrayList<Operation>();
		for (AbstractDelta<String> delta : com.github.difflib.DiffUtils.diff(oldTokens, newTokens).getDeltas()) {
			if (delta.getType() == DeltaType.EQUAL)
				continue;
			Chunk<String> source = delta.getSource();
			// An insert at the end has the position oldTokens.size(), which is why offsets has its
			// last entry.
			int from = offsets[source.getPosition()];
			if (source.size() > 0) {
				// Token bounds become character lengths: brown runs from offset 4 to 9, so the
				// length is 5.
				ops.add(new Operation(Type.DELETE, from, offsets[source.getPosition() + source.size()] - from, null));
				deleteCount++;
			}
			if (delta.getTarget().size() > 0) {
				String contents = String.join("", delta.getTarget().getLines());
				// Added after the DELETE at the same offset, the order in which DiffChecker
				// accepts a replacement.
				ops.add(new Operation(Type.INSERT, from, contents.length(), contents));
				insertCount++;
			}
		}
		diffs = ops.toArray(new Operation[ops.size()]);
	}

	/** Splits a text into runs of letters or digits and single other characters */
	private static List<String> tokenize(String text) {
		ArrayList<String> tokens = new ArrayList<String>();
		int i = 0;
		while (i < text.length()) {
			int j = i + 1;
			// Any character that is not a letter or digit is a token by itself, so "\r\n" gives
			// two tokens.
			if (Character.isLetterOrDigit(text.charAt(i))) {
				while (j < text.length() && Character.isLetterOrDigit(text.charAt(j)))
					j++;
			}
			tokens.add(text.substring(i, j));
			i = j;
		}
		return tokens;
	}

	public int getInsertCount() {
		return insertCount;
	}

	public int getDeleteCount() {
		return deleteCount;
	}
}
