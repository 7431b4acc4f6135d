package com.ellenix.cf.util.incava.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileDiffTest {

	/** One line deleted, one changed into two, one added; blank rows keep the sides aligned. */
	@Test
	void reportsTheChangedLinesOfTwoFiles() throws Exception {
		// "from" uses CRLF and "to" uses LF, yet keep and same match, so line ends are not part of
		// the comparison.
		byte[] from = "keep\r\ndrop\r\nsame\r\nold\r\n".getBytes("UTF-8");
		byte[] to = "keep\nsame\nnew\nnewer\n".getBytes("UTF-8");

		HashMap diff = FileDiff.diff(from, to, "UTF-8");

		// D marks a deleted line against a blank row. The empty C row pads the side that has one
		// line where the other has two.
		assertEquals("[|keep, D|drop, |same, C|old, C|]", rows((List) diff.get("FILE1")));
		assertEquals("[|keep, D|, |same, C|new, C|newer]", rows((List) diff.get("FILE2")));
	}

	private static String rows(List lines) {
		List result = new ArrayList();
		for (int i = 0; i < lines.size(); i++) {
			HashMap line = (HashMap) lines.get(i);
			result.add(line.get("STATE") + "|" + line.get("LINE"));
		}
		return result.toString();
	}
}
