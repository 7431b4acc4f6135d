/*
 * Opens one file as a character reader in the given encoding and holds per-line arrays sized for
 * up to MAXLINECOUNT lines; alloc sizes the other array from symbol's length.
 */
package com.ellenix.cf.rt.resources.diff;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

class FileInfo
{
	final static int MAXLINECOUNT = 200000;
	
	BufferedReader file;
	public int maxLine;
	Node[]  symbol = new Node[MAXLINECOUNT+2];
	int[]   other = null;
	FileInfo(String filename, String encoding) throws Exception {
		file = new BufferedReader(new InputStreamReader(new FileInputStream(filename), encoding));
	}
	void alloc() { 
		other = new int[symbol.length+2];
	} 
}
