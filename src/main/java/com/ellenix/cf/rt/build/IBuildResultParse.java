/*
 * Single-method contract: execute takes a HashMap of inputs and returns a boolean.
 */
package com.ellenix.cf.rt.build;

import java.util.HashMap;

public interface IBuildResultParse {
	boolean execute(HashMap inHash) throws Exception;
}
