/*
 * Adaptor that reads version content from a Git repository kept per collect ID under the dev
 * repository root. findVersion marks its result with __USE_CF_REPOSITORY_YN false. The real-file
 * check-in step does nothing and checkInForDev returns null.
 */
package com.ellenix.cf.rt.resources.adaptor;

import com.ellenix.cf.util.GitApi;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.util.HashMap;

import jspeed.base.dao.CommonDAO;

import org.eclipse.jgit.api.Git;

public class GITAdaptor extends DefaultAdaptor {

	public static final String RCS_ID = "$Id: GITAdaptor.java,v 1.3 2019/12/16 05:34:43 devuser Exp $";

	Git git; // opened lazily on first use

	/**
	 * Opens Git on demand, maps the resource to its path in the repository and reads that file at
	 * the COMMIT_ID stored in the map.
	 */
	@Override
	public byte[] getVersionFile(CommonDAO commonDAO, HashMap lastVersionMap) throws Exception {
		if (git == null) open();
		String vcsFilePath = PathHelper.getDevRepositoryFilePathForGit(lastVersionMap, getVcsRemovePath());
		if (!lastVersionMap.containsKey("COMMIT_ID")) {
			throw new Exception("git commit id is null : [ RES_ID=" + lastVersionMap.get("RES_ID") + "]");
		}
		return GitApi.getFileContent(git.getRepository(), lastVersionMap.get("COMMIT_ID").toString(), vcsFilePath);
	}

	@Override
	protected void saveCheckIn4RealFile(CommonDAO commonDAO, byte[] source, String devRepositoryFilePath, HashMap checkInHash)
			throws Exception {
	}

	/**
	 * Opens only when devRepRoot/collectId/.git exists, otherwise git stays null. The class-level
	 * lock serialises opens across all GITAdaptor instances.
	 */
	@Override
	public synchronized void open() throws Exception {
		synchronized (getClass()) {
			if (git == null && new File(PathHelper.findDevRepRoot() + "/" + getCollectId()+"/.git").exists()) {
				git = new org.eclipse.jgit.api.Git(GitApi.getRepository(PathHelper.findDevRepRoot() + "/" + getCollectId()+"/.git"));
			}
		}
	}

	/**
	 * The factory calls this when it replaces or removes the pooled adaptor.
	 */
	@Override
	public void release() {
		if (git != null) git.close();
	}

	@Override
	public HashMap findVersion(CommonDAO commonDAO, HashMap inputHashMap, int includeSource) throws Exception {
		HashMap resultMap = super.findVersion(commonDAO, inputHashMap, includeSource);
		resultMap.put("__USE_CF_REPOSITORY_YN", false);
		return resultMap;
	}

	@Override
	public HashMap checkInForDev(CommonDAO commonDAO, HashMap inputHashMap, boolean isCR) throws Exception {
		return null;
	}
}
