/*
 * Orders HashMap rows by the value under one key. Ascending puts rows with a null value first.
 * Descending puts them last.
 */
package com.ellenix.cf.util;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;

public class HashMapArrayCompare implements Comparator{
	String key = null;
	boolean order = true; //true: asc, false:desc
	public HashMapArrayCompare(String key) {
		this.key = key;
	}
	
	public HashMapArrayCompare(String key, boolean order) {
		this.key = key;
		this.order = order;
	}
	
	public int compare(Object o1, Object o2) {
		if(order)
			return compareAsc(o1, o2);
		else
			return compareDesc(o1, o2);
	}
	
	public int compareAsc(Object o1, Object o2) {
		HashMap first = (HashMap)o1;
		HashMap second = (HashMap)o2;
		
		if(first.get(key) != null) {
			if(second.get(key) == null) {
				return 1; //이것이 더 크다.
			}else {
				// The type check is made on the first value only, so a BigDecimal must face a
				// BigDecimal; other values compare as strings, so "10" sorts before "9".
				if(first.get(key) instanceof BigDecimal) {
					return  ((BigDecimal)first.get(key)).compareTo((BigDecimal)second.get(key));
				}else {
					return first.get(key).toString().compareTo(second.get(key).toString());
				}
			}
		}else {
			if(second.get(key) != null) {
				return -1; //저것이 더 크다.
			}else {
				return 0;
			}
		}
		
	}
	
	/**
	 * Compares with the operands swapped, reversing the ascending order.
	 */
	public int compareDesc(Object o1, Object o2) {
		HashMap first = (HashMap)o1;
		HashMap second = (HashMap)o2;
		
		if(second.get(key) != null) {
			if(first.get(key) == null) {
				return 1; //이것이 더 크다.
			}else {
				if(first.get(key) instanceof BigDecimal) {
					return  ((BigDecimal)second.get(key)).compareTo((BigDecimal)first.get(key));
				}else {
					return second.get(key).toString().compareTo(first.get(key).toString());
				}
			}
		}else {
			if(first.get(key) != null) {
				return -1; //저것이 더 크다.
			}else {
				return 0;
			}
		}
		
	}

}
