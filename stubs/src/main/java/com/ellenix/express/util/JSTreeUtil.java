// Stand-in for the express framework's JSTreeUtil: one level of jsTree nodes from query rows (no published source used).
package com.ellenix.express.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class JSTreeUtil {

	/**
	 * One node per row: "id" from idCol, "text" from labelCol, "children" true when the id is in
	 * the first column of hasChildRows (the node can be opened). Both cursors are rewound after.
	 */
	public List toOneTree(CacheResultSet rows, CacheResultSet hasChildRows, String labelCol, String idCol) {
		HashSet withChildren = new HashSet();
		if (hasChildRows != null) {
			hasChildRows.initRow();
			while (hasChildRows.next()) {
				withChildren.add(hasChildRows.getString(1));
			}
			hasChildRows.initRow();
		}
		List nodes = new ArrayList();
		rows.initRow();
		while (rows.next()) {
			LinkedHashMap node = new LinkedHashMap();
			String id = rows.getString(idCol);
			node.put("id", id);
			node.put("text", rows.getString(labelCol));
			node.put("children", Boolean.valueOf(withChildren.contains(id)));
			nodes.add(node);
		}
		rows.initRow();
		return nodes;
	}
}
