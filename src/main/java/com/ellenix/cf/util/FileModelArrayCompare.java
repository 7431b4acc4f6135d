/*
 * Orders FileModel entries by filename, with directories kept apart from plain files; order true,
 * the default, is ascending.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.file.FileModel;

import java.util.Comparator;

public class FileModelArrayCompare  implements Comparator {
/**
 * File의 filename을 기준으로 directory가 우선하게 정렬하고자 할때 사용된다.
 */
	boolean order = true;
	
	public FileModelArrayCompare() {}
	
	public FileModelArrayCompare(boolean order) {
		this.order = order;
	}
	
	public int compare(Object o1, Object o2) {
		if(order) {
			return compareAsc(o1,o2);
		} else {
			return compareDesc(o1,o2);
		}
		
	}

	/**
	 * Directories come before files. Entries of the same kind compare by filename with
	 * String.compareTo, so uppercase sorts before lowercase.
	 */
	public int compareAsc(Object o1, Object o2) {
		FileModel first = (FileModel) o1;
		FileModel second = (FileModel) o2;
		
		if(first.isDirectory() == second.isDirectory()) {
			return first.getFilename().compareTo(second.getFilename());
		} else {
			if(first.isDirectory() && !second.isDirectory()) {
				return -1;
			} else if(!first.isDirectory() && second.isDirectory()) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Reverses both the names and the grouping, so directories sort after files.
	 */
	public int compareDesc(Object o1, Object o2) {
		FileModel first = (FileModel) o1;
		FileModel second = (FileModel) o2;
		
		if(first.isDirectory() == second.isDirectory()) {
			return second.getFilename().compareTo(first.getFilename());
		} else {
			if(first.isDirectory() && !second.isDirectory()) {
				return 1;
			} else if(!first.isDirectory() && second.isDirectory()) {
				return -1;
			}
		}
		return 0;
	}	
}
