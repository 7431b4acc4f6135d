/*
 * Holds the owning build-deploy run, which setParent stores for later use by the run.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.run.IBuildDeployRun;

public class AbstractRun {
	IBuildDeployRun parent;
	
	public void setParent(IBuildDeployRun parent){
		this.parent = parent;
	}
}
