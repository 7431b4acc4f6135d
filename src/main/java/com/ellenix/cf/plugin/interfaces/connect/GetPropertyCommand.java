/*
 * Gathers the code lists of six fixed code groups, each stored under its group name, together with
 * the checksum type under CHECKSUM_TYPE, and returns that single map as a successful result.
 */
package com.ellenix.cf.plugin.interfaces.connect;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.CheckSumUtil;
import com.ellenix.cf.util.CodeServiceUtil;

import java.util.HashMap;

public class GetPropertyCommand extends AbstractBaseCommand {

	private static final long serialVersionUID = 1L;

	public void process() {

		HashMap retHash=new HashMap();
		String[] fields={"IDE_OPTION","IDE_MENU","IDE_MENU_W","CF_OPTIONS","IDE_PROVIDER","IDE_INTERFACES"};

		for (int i=0;i<fields.length;i++){
			retHash.put(fields[i], CodeServiceUtil.findCodeList(fields[i]));
		}
		retHash.put("CHECKSUM_TYPE",CheckSumUtil.getCheckSumType());		
		setResult(true,"Sucess", retHash);

	}
}
