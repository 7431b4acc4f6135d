/*
 * Orders File objects by pathname or by last-modified time, ascending or descending, for sorting
 * calls that take a Comparator.
 */
package com.ellenix.cf.util;

import java.io.File;
import java.util.Comparator;

public class FileArrayCompare implements Comparator {
	public static final int MAX_FILE_NAME = 1;
	public static final int LAST_MODIFIED_DATE = 2;

	int myMode = -1;
	boolean descMode = true;

	public FileArrayCompare(int mode) {
		myMode = mode;
	}

	/**
	 * A non-numeric or unknown mode falls back to MAX_FILE_NAME. The int constructor does not
	 * check its mode and keeps descending order.
	 */
	public FileArrayCompare(String mode, boolean desc) {
		try {
			int iMode = Integer.parseInt(mode);
			myMode = iMode;
		} catch (Exception e) {
			myMode = MAX_FILE_NAME;
		}
		switch (myMode) {
			case MAX_FILE_NAME :
			case LAST_MODIFIED_DATE :
				break;
			default :
				myMode = MAX_FILE_NAME;
		}
		descMode = desc;
	}

	public int compare(Object o1, Object o2) {
		if (descMode) {
			return compareDesc(o1,o2);
		} else {
			return compareAsc(o1,o2);
		}
	}
	
	/**
	 * MAX_FILE_NAME uses File.compareTo, a lexicographic pathname comparison. By date, a file
	 * modified at 100 ms against one at 200 ms gives -1. Any other mode falls back to pathname
	 * order.
	 */
	public int compareAsc(Object o1, Object o2) {
		File first = (File) o1;
		File second = (File) o2;
		if (myMode == MAX_FILE_NAME) {
			return first.compareTo(second);
		} else if (myMode == LAST_MODIFIED_DATE) {
			if (first.lastModified() > second.lastModified()) {
				return +1;
			} else if (first.lastModified() == second.lastModified()) {
				return 0;
			} else if (first.lastModified() < second.lastModified()) {
				return -1;
			}
		}
		return first.compareTo(second);
	}

	/**
	 * Swapping the operands reverses every result of compareAsc.
	 */
	public int compareDesc(Object o1, Object o2) {
		File first = (File) o1;
		File second = (File) o2;
		if (myMode == MAX_FILE_NAME) {
			return second.compareTo(first);
		} else if (myMode == LAST_MODIFIED_DATE) {
			if (second.lastModified() > first.lastModified()) {
				return +1;
			} else if (second.lastModified() == first.lastModified()) {
				return 0;
			} else if (second.lastModified() < first.lastModified()) {
				return -1;
			}
		}
		return second.compareTo(first);
	}

}
