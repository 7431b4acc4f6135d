package com.ellenix.cf.rt.extvcs;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.schedule.IMMJobNode;
import com.ellenix.cf.schedule.ScheduleModel;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.GitApi;
import com.ellenix.cf.util.PathHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.DateHelper;
import jspeed.base.util.StringHelper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;

/**
 * The job of the schedule row that ExtVCSManager.insertExtVCS writes (TRG_ID = VCS_ID): clones the
 * outside Git repository into DEV_REP/<collect id>, or pulls it when the clone is there, and writes
 * the commits that came in, with their files, for the commit lists and GITAdaptor. For an SVN
 * connection it writes the revisions that came in (COMMIT_ID the revision number).
 */
public class ExtVCSSyncJob implements IMMJobNode {

	/**
	 * Commits written in one run, over all targets. run() resets it.
	 */
	long count = 0;
	boolean interrupted = false;

	public void run(ScheduleModel model) throws Exception {
		count = 0;
		ExtVCSDAO dao = null;
		try {
			dao = new ExtVCSDAO();
			HashMap inHash = new HashMap();
			inHash.put("VCS_ID", model.getTrgid());
			CacheResultSet crs = dao.executeQuery("com.ellenix.cf.ExtVCSManager.findSyncTargetList", inHash);
			// Checked between targets and between SVN revisions. A Git sync already under way runs
			// to its end.
			while (crs.next() && !interrupted) {
				if ("S".equals(crs.getString("CONNECT_TYPE")))
					syncSvn(dao, (HashMap) crs.getMap());
				else
					sync(dao, (HashMap) crs.getMap());
			}
		} finally {
			DBHelper.release(dao);
		}
	}

	private void sync(ExtVCSDAO dao, HashMap vcs) throws Exception {
		String root = PathHelper.findDevRepRoot();
		String collectId = vcs.get("COLLECT_ID").toString();
		String branch = StringHelper.evl(vcs.get("BRANCH_NAME"), null);
		CredentialsProvider cred = null;
		// Credentials are given only with an FTP_ID. Without one, the repository is cloned and
		// pulled without them.
		if (!StringHelper.isNull((String) vcs.get("FTP_ID")))
			cred = new UsernamePasswordCredentialsProvider((String) vcs.get("FTP_ID"), StringHelper.evl(vcs.get("FTP_PASSWORD"), ""));

		String lastCommit = null;
		File gitDir = new File(root + "/" + collectId + "/.git");
		// Clones only when .git is missing.
		if (!gitDir.exists()) {
			new File(root).mkdirs();
			GitApi.makeCloneRepository(root, collectId, branch, (String) vcs.get("VCS_URL"), cred);
		}
		Git git = new Git(GitApi.getRepository(gitDir.getPath()));
		try {
			String latestCommit;
			// With commits already written, the range starts at the clone's HEAD before the pull,
			// not at a stored commit. On the first sync lastCommit stays null and the list ends at
			// the current HEAD.
			if (dao.executeQuery("com.ellenix.cf.ExtVCSManager.findLastCommit", vcs).next()) {
				lastCommit = GitApi.currentObjectId(git);
				latestCommit = GitApi.pullRepository(git, branch, cred);
			} else {
				latestCommit = GitApi.currentObjectId(git);
			}
			// Nothing came in: no transaction is opened.
			if (latestCommit.equals(lastCommit))
				return;

			// All commits of one target are written in one transaction.
			dao.begin();
			Iterator it = GitApi.getCommitList(git.getRepository(), lastCommit, latestCommit).iterator();
			while (it.hasNext()) {
				HashMap commit = GitApi.getCommitWithFiles(git.getRepository(), (RevCommit) it.next());
				commit.put("VCS_ID", vcs.get("VCS_ID"));
				commit.put("COLLECT_ID", vcs.get("COLLECT_ID"));
				// COMMIT_TIME is taken as epoch milliseconds.
				commit.put("COMMIT_DT", DateHelper.format(new Date(((Long) commit.get("COMMIT_TIME")).longValue()), "yyyyMMddHHmmss"));
				commit.put("REG_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
				dao.executeUpdate("com.ellenix.cf.ExtVCSManager.insertCommit", commit);
				ArrayList files = (ArrayList) commit.get("FILE_LIST");
				for (int i = 0; i < files.size(); i++) {
					HashMap file = (HashMap) files.get(i);
					file.put("VCS_ID", vcs.get("VCS_ID"));
					file.put("COLLECT_ID", vcs.get("COLLECT_ID"));
					file.put("COMMIT_ID", commit.get("COMMIT_ID"));
					dao.executeUpdate("com.ellenix.cf.ExtVCSManager.insertCommitFile", file);
				}
				count++;
			}
			dao.commit();
		} catch (Exception e) {
			DBHelper.rollback(dao);
			throw e;
		} finally {
			// The repository is closed on the early return too.
			git.close();
		}
	}

	/**
	 * An SVN repository (connection type S, reached through its connector SVNConnector): the
	 * revisions after the last one written, with their changed files.
	 */
	private void syncSvn(ExtVCSDAO dao, HashMap vcs) throws Exception {
		// A copy, so that TARGET_IP and START_REVISION stay out of the row map that the queries
		// use.
		HashMap conn = new HashMap(vcs);
		conn.put("TARGET_IP", vcs.get("VCS_URL"));
		HashMap globalMap = new HashMap();
		try {
			// The newest revision number in the repository.
			long latest = ((Long) svn(globalMap, conn, BaseCommand.CMD_SVN_LAST_REVISION)).longValue();
			CacheResultSet crs = dao.executeQuery("com.ellenix.cf.ExtVCSManager.findLastRevision", vcs);
			// With no row, or a null value, last is 0 and reading starts at revision 1.
			long last = crs.next() && crs.getString(1) != null ? Long.parseLong(crs.getString(1)) : 0;
			dao.begin();
			// One remote command per revision. An interrupt stops between revisions, and what was
			// written is still committed.
			for (long r = last + 1; r <= latest && !interrupted; r++) {
				conn.put("START_REVISION", String.valueOf(r));
				Iterator it = ((ArrayList) svn(globalMap, conn, BaseCommand.CMD_SVN_REVISION)).iterator();
				while (it.hasNext()) {
					SVNLogEntry entry = (SVNLogEntry) it.next();
					HashMap commit = new HashMap();
					commit.put("VCS_ID", vcs.get("VCS_ID"));
					commit.put("COLLECT_ID", vcs.get("COLLECT_ID"));
					commit.put("COMMIT_ID", String.valueOf(entry.getRevision()));
					commit.put("COMMIT_DT", DateHelper.format(entry.getDate(), "yyyyMMddHHmmss"));
					commit.put("COMMIT_AUTHOR", entry.getAuthor());
					commit.put("COMMIT_COMMITTER", entry.getAuthor());
					commit.put("COMMIT_COMMENT", entry.getMessage());
					commit.put("REG_DT", DateHelper.currentTime("yyyyMMddHHmmss"));
					dao.executeUpdate("com.ellenix.cf.ExtVCSManager.insertCommit", commit);
					Iterator paths = entry.getChangedPaths().values().iterator();
					while (paths.hasNext()) {
						SVNLogEntryPath path = (SVNLogEntryPath) paths.next();
						// Directories get no rows, only files do.
						if (path.getKind() == SVNNodeKind.DIR)
							continue;
						// The commit map is reused: FILE_PATH and CHG_TYPE are overwritten for
						// each file and inserted with the commit's fields.
						commit.put("FILE_PATH", path.getPath());
						// Any type other than added or deleted, replaced included, counts as
						// MODIFY.
						commit.put("CHG_TYPE", path.getType() == SVNLogEntryPath.TYPE_ADDED ? "ADD" : path.getType() == SVNLogEntryPath.TYPE_DELETED ? "DELETE" : "MODIFY");
						dao.executeUpdate("com.ellenix.cf.ExtVCSManager.insertCommitFile", commit);
					}
					count++;
				}
			}
			dao.commit();
		} catch (Exception e) {
			DBHelper.rollback(dao);
			throw e;
		} finally {
			// Closes the connectors opened through globalMap, also on failure.
			ConnectorFactory.getInstance().allConnectorClose(globalMap);
		}
	}

	private static Object svn(HashMap globalMap, HashMap conn, int command) throws Exception {
		FileDeployCommand cmd = new FileDeployCommand(command);
		cmd.setCommandType("DEPLOY");
		cmd.setValue("HASHMAP", conn);
		cmd.setMultiple(true);
		BaseCommand result = ConnectorFactory.getInstance().remoteCmdRun(globalMap, conn, cmd);
		// A failed remote command ends the sync with its message, and the caller's transaction is
		// rolled back.
		if (!result.isSuccess())
			throw new Exception(result.getErrorMessage());
		return result.getResultData();
	}

	public void interrupt() {
		// Sets a flag only. The loops in run and syncSvn check it.
		interrupted = true;
	}

	public long getCheckCount() {
		return count;
	}
}
