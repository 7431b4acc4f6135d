package com.ellenix.cf.actions.resources;

import com.ellenix.cf.interfaces.resource.DefaultResourceInterface;
import com.ellenix.cf.rt.resources.run.ResourceBean;

/** A site hook for Code(CF_OPTIONS, RESOURCE_INF_CLASS): marks the comment of each uploaded resource. */
public class CommentingResourceInterface extends DefaultResourceInterface {

	/**
	 * Changes each bean in place and returns the same array, so callers see the same objects.
	 */
	public ResourceBean[] getLogicalResourcesByChildResource(ResourceBean[] beans) throws Exception {
		for (ResourceBean bean : beans) {
			// A null comment becomes "null [hook]" through string concatenation.
			bean.setChangeComment(bean.getChangeComment() + " [hook]");
		}
		return beans;
	}
}
