package com.ellenix.cf.rt.file;

import java.util.Comparator;

/**
 * Orders FileModel lists with directories first, then ascending by file name (MAX_FILE_NAME, 1)
 * or by last modified date (LAST_MODIFIED_DATE, 2, yyyyMMddHHmmss text); an unknown mode orders
 * by name. The modes are those of util.FileArrayCompare, the directory rule that of
 * util.FileModelArrayCompare.
 */
public class FileComp implements Comparator {
	public static final int MAX_FILE_NAME = 1;
	public static final int LAST_MODIFIED_DATE = 2;

	private int mode;

	public FileComp(int mode) {
		this.mode = mode;
	}

	public int compare(Object o1, Object o2) {
		FileModel first = (FileModel) o1;
		FileModel second = (FileModel) o2;
		// Directories come before files in every mode, so a mixed list always starts with its
		// folders.
		if (first.isDirectory() != second.isDirectory()) {
			return first.isDirectory() ? -1 : 1;
		}
		if (mode == LAST_MODIFIED_DATE) {
			// A null date or name compares as empty text and sorts first. Entries with equal dates
			// fall through to the name order below.
			int result = text(first.getLastModifiedDate()).compareTo(text(second.getLastModifiedDate()));
			if (result != 0) {
				return result;
			}
		}
		return text(first.getFilename()).compareTo(text(second.getFilename()));
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
