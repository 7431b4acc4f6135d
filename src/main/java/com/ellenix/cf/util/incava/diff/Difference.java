package com.ellenix.cf.util.incava.diff;

/**
 * One hunk of a line diff (java-diff). An end of -1 (NONE) marks an empty range: no deleted end
 * means lines were added, no added end means lines were deleted.
 */
public class Difference extends org.incava.util.diff.Difference {

	/**
	 * Start and end are indexes into the first (deleted) and second (added) sequence.
	 */
	public Difference(int delStart, int delEnd, int addStart, int addEnd) {
		super(delStart, delEnd, addStart, addEnd);
	}
}
