/*
 * Records history with RES_ID replaced by MODULE_ID, so entries are keyed by module. Otherwise it
 * behaves like AbstractShell.
 */
package com.ellenix.cf.rt.run.shell;

import java.util.HashMap;

/**
 * <p>Description : ModuleMakeShell.java</p>
 *
 */
public class ModuleMakeShell extends AbstractShell {

	@Override
	protected void insertHistory(HashMap returnHash) throws Exception{
		
		returnHash.put("RES_ID", returnHash.get("MODULE_ID"));
		super.insertHistory(returnHash);
	}
}
