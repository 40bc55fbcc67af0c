package fr.sydemex.diff;

import fr.sydemex.diff.methods.PonsDiff;

/**
 * An edit script from a first text to a second: operations on the first text, sorted by offset.
 */
public abstract class Diff {

	/**
	 * The diff methods offered in the settings; METHOD_NAMES gives their names at the same
	 * positions.
	 */
	public static final Class[] METHODS = { PonsDiff.class };
	/**
	 * Must stay in the same order as METHODS, one name per class.
	 */
	public static final String[] METHOD_NAMES = { "PonsDiff" };

	public static enum Type { INSERT, DELETE, MOVE }

	public static class Operation {
		/**
		 * PonsDiff gives DELETE a null contents, and gives INSERT a length equal to
		 * contents.length().
		 */
		public Type type;
		/** offset in the first text */
		public int from;
		/** characters deleted, or inserted */
		public int length;
		/** the inserted text */
		public String contents;

		public Operation(Type type, int from, int length, String contents) {
			this.type = type;
			this.from = from;
			this.length = length;
			this.contents = contents;
		}
	}

	/**
	 * Empty by default, so a method that finds no change can leave it as it is.
	 */
	protected Operation[] diffs = new Operation[0];

	public Operation[] getDiffs() {
		return diffs;
	}
}
