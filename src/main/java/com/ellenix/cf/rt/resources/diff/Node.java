package com.ellenix.cf.rt.resources.diff;

/**
 * Symbol-table entry of one line for FileInfo: NodeCopy's line and line state.
 */
class Node extends NodeCopy {

	/**
	 * Only forwards to NodeCopy, which holds the line and its state.
	 */
	Node(String line, int linestate) {
		super(line, linestate);
	}
}
