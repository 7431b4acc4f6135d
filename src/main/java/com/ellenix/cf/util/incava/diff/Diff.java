package com.ellenix.cf.util.incava.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Longest-common-subsequence diff of two sequences (java-diff); diff() hands back the hunks as
 * this package's Difference.
 */
public class Diff<Type> extends org.incava.util.diff.Diff<Type> {

	public Diff(Type[] a, Type[] b) {
		super(a, b);
	}

	@Override
	public List<org.incava.util.diff.Difference> diff() {
		// Each library hunk is rewrapped as this package's Difference so callers can cast to it.
		// Equal sequences give an empty list.
		List<org.incava.util.diff.Difference> found = super.diff();
		List<org.incava.util.diff.Difference> result = new ArrayList<org.incava.util.diff.Difference>(found.size());
		for (org.incava.util.diff.Difference d : found) {
			result.add(new Difference(d.getDeletedStart(), d.getDeletedEnd(), d.getAddedStart(), d.getAddedEnd()));
		}
		return result;
	}
}
