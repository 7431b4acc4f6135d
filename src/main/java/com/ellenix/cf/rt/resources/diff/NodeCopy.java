/*
 * Holds one line's text and its integer state, both set only by the constructor and read through
 * the getters.
 */
package com.ellenix.cf.rt.resources.diff;

public class NodeCopy {
	
	private int linestate = -1;
	private String line;
	
	public NodeCopy(String line, int linestate) {
		this.line = line;
		this.linestate = linestate;
	}
	
	public String getLine() {
		return this.line;
	}
	
	public int getLineState() {
		return this.linestate;
	}
}
