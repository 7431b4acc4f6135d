/*
 * Single-method contract taking a home path, a parts object and a HashMap array.
 */
package com.ellenix.cf.interfaces.artifact;

import java.util.HashMap;

public interface IArtifactName {

	public void makeArtifactName(String homePath, Object partsObj, HashMap[] retMap) throws Exception;
}
