/*
 * Base for object-list providers: subclasses supply getObjectTargetList, getResMap returns null
 * unless overridden, and each instance keeps its own rollback flag.
 */
package com.ellenix.cf.rt.deploy;

import java.util.List;
import java.util.Map;

public abstract class AbstractGetObjectList implements IGetObjectList {
	
	boolean isRollBack = false;
	
	public abstract List getObjectTargetList() throws Exception; 
	
	public Map getResMap(String objectTargetPath) throws Exception {
		
		return null;
	}
	
	public void setIsRollback( boolean is ) {
		isRollBack = is;
	}

	public boolean isRollback() {
		return this.isRollBack;
	}
}
