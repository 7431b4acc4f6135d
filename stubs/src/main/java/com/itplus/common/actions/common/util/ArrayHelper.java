// Stand-in for the itplus framework's ArrayHelper: a posted value as an array (no published source used).
package com.itplus.common.actions.common.util;

import java.util.Collection;

public class ArrayHelper {

	/**
	 * The posted value as an array: null stays null, an array is returned as it is, a collection
	 * gives its elements, any other value is the only element.
	 */
	public Object[] fetchArrayOfArray(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value instanceof Collection) {
			return ((Collection) value).toArray();
		}
		return new Object[] { value };
	}
}
