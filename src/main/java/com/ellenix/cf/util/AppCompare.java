/*
 * Provides a Comparator whose sort rule is fixed by the mode passed to the constructor. Each mode
 * casts both arguments to one model type and compares one field of it.
 */
package com.ellenix.cf.util;

import com.itplus.wf.def.act.WfactModel;
import com.itplus.wf.def.proc.WfprocModel;

import java.util.Comparator;

import jspeed.admin.code.CommonCodeModel;

/**
 * The mode decides which cast is made, so sorting a list of another model type fails with
 * ClassCastException.
 */
public class AppCompare implements Comparator {

	public static final int NAME_SORT=1;
	public static final int PROC_SORT=2;
	public static final int CODE_SORT=3;
	public static final int ACT_SORT=4;
		
	private int sortGubun=1;
	
	public AppCompare(int sortGubun){
		this.sortGubun=sortGubun;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2)
	{
		// NAME_SORT sorts CommonCodeModel items by common code in ascending order.
		if (sortGubun==NAME_SORT)
		{
			CommonCodeModel f1 = (CommonCodeModel) o1;
			CommonCodeModel f2 = (CommonCodeModel) o2;
			return f1.getCommonCode().compareTo(f2.getCommonCode());
		}
		else  if (sortGubun==PROC_SORT)
		{
			WfprocModel f1 = (WfprocModel) o1;
			WfprocModel f2 = (WfprocModel) o2;
			return f1.getProcpriority().compareTo(f2.getProcpriority());
		}
		else if (sortGubun==CODE_SORT)
		{
			// CODE_SORT uses the same key as NAME_SORT but swaps the operands, which gives
			// descending order.
			CommonCodeModel f1 = (CommonCodeModel) o1;
			CommonCodeModel f2 = (CommonCodeModel) o2;
			return f2.getCommonCode().compareTo(f1.getCommonCode());
		}
		else if (sortGubun==ACT_SORT)
		{
			WfactModel f1 = (WfactModel) o1;
			WfactModel f2 = (WfactModel) o2;
			// ACT_SEQ is compared as an integer, so "9" sorts before "10"; compared as text, "10"
			// would come first.
			return (new Integer((String)f1.getAttribute("ACT_SEQ"))
						.compareTo(new Integer((String)f2.getAttribute("ACT_SEQ"))));
		}
		// An unknown mode makes every pair equal, so a stable sort leaves the order unchanged.
		return 0;
		
	}
}
