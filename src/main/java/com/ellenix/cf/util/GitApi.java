/*
 * Wraps JGit so a remote repository can be cloned to a local folder, updated by pull, and then
 * read commit by commit. Commits are listed oldest first between two ids. Each commit is turned
 * into a map of its metadata plus the files it changed. File bytes can then be read at that
 * commit. Changed-file paths carry a leading "/", which getFileContent strips again, so entries
 * from a commit's FILE_LIST can be passed straight back to read their content.
 */
package com.ellenix.cf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectStream;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

public class GitApi {
    /**
     * Clones remoteUrl into localRepRoot/repName using the given credentials, checking out
     * branchName or the remote's default branch when it is null; the Git handle is closed at once,
     * so later work must reopen the folder.
     */
    public static void makeCloneRepository(String localRepRoot, String repName, String branchName,
                                           String remoteUrl, CredentialsProvider credentialsProvider) throws Exception{
        CloneCommand cmd = Git.cloneRepository();
        File file = new File(localRepRoot + "/" + repName);
        // Only the last path level is created here and the result is ignored, so localRepRoot must
        // already exist.
        file.mkdir();

        cmd.setURI(remoteUrl);
        cmd.setDirectory(file);
        cmd.setCredentialsProvider(credentialsProvider);
        if(branchName != null)
            cmd.setBranch(branchName);
        Git git = cmd.call();
        git.close();
    }

    /**
     * The path is set as the git directory itself, so it should point at the .git folder;
     * setMustExist makes build throw when no repository is found there.
     */
    public static Repository getRepository(String path) throws Exception{
        FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
        Repository repository = repositoryBuilder.setGitDir(new File(path))
                .readEnvironment() // scan environment GIT_* variables
                .findGitDir() // scan up the file system tree
                .setMustExist(true)
                .build();
        return repository;
    }

    /**
     * Returns the 40-character hex id of the commit HEAD resolves to.
     */
    public static String currentObjectId(Git git) throws Exception {
        ObjectId objectId = git.getRepository().resolve("HEAD");
        return objectId.getName();
    }

    /**
     * Pulls the current branch, or the named remote branch when branchName is non-null, and
     * returns the HEAD id afterwards; comparing it with currentObjectId taken before tells whether
     * anything arrived.
     */
    public static String pullRepository(Git git, String branchName, CredentialsProvider credential) throws Exception {
        PullCommand cmd = git.pull().setCredentialsProvider(credential);
        if(branchName != null)
            cmd.setRemoteBranchName(branchName);
        cmd.call();
        ObjectId afterObjectId = git.getRepository().resolve("HEAD");
        return afterObjectId.getName();
    }

    /**
     * Builds a map of commit id, message, author and committer names, their times as epoch
     * milliseconds, and FILE_LIST, a list of maps each holding CHG_TYPE (a DiffEntry change type
     * name) and FILE_PATH.
     */
    public static HashMap getCommitWithFiles(Repository repository, RevCommit commit) throws Exception{
        HashMap commitMap = new HashMap();
        commitMap.put("COMMIT_ID", commit.getName());
        commitMap.put("COMMIT_TIME", commit.getCommitterIdent().getWhen().getTime());
        commitMap.put("COMMIT_COMMENT", commit.getFullMessage());
        commitMap.put("COMMIT_AUTHOR", commit.getAuthorIdent().getName());
        commitMap.put("COMMIT_COMMITTER", commit.getCommitterIdent().getName());
        commitMap.put("COMMIT_TIME_AUTHOR", commit.getAuthorIdent().getWhen().getTime());
        RevWalk rw = new RevWalk(repository);

        RevCommit parent = null;
        ArrayList commitFileList = new ArrayList();

        // A root commit has nothing to diff against, so every file in its tree is reported as ADD.
        if(commit.getParentCount() == 0) {
            RevTree revTree = commit.getTree();
            TreeWalk treeWalk = null;
            try{
                treeWalk = new TreeWalk(repository);
                treeWalk.addTree(revTree);
                treeWalk.setRecursive(true);

                while(treeWalk.next()) {
                    if (treeWalk.isSubtree())
                        continue;
                    HashMap file = new HashMap();
                    file.put("CHG_TYPE", DiffEntry.ChangeType.ADD.name());
                    file.put("FILE_PATH", "/" + treeWalk.getPathString());
                    commitFileList.add(file);
                }
            }catch(Exception e) {
                throw e;
            }finally {
                if(treeWalk != null)
                    treeWalk.close();
            }
        }else {
            // Only the first parent is compared, so a merge commit reports its changes relative to
            // the branch it was merged into.
            parent = rw.parseCommit(commit.getParent(0).getId());
            DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE);
            df.setRepository(repository);
            df.setDiffComparator(RawTextComparator.DEFAULT);
            // With rename detection a moved file arrives as one RENAME entry with both old and new
            // paths instead of a DELETE plus an ADD.
            df.setDetectRenames(true);
            List<DiffEntry> diffs = df.scan(parent.getTree(), commit.getTree());

            RevTree revTree = commit.getTree();
            TreeWalk treeWalk = null;
            try{
                treeWalk = new TreeWalk(repository);
                treeWalk.addTree(revTree);
                treeWalk.setRecursive(true);
                HashMap fileDiffMap = new HashMap();
                // Keys are "/"-prefixed paths; a deleted file is keyed by its old path, everything
                // else by its new path, and a rename also marks the old path DELETE. Example:
                // a.txt renamed to b.txt gives {/b.txt: RENAME, /a.txt: DELETE}.
                for (DiffEntry diff : diffs) {
                    boolean rename = diff.getChangeType().name().equals("RENAME");
                    boolean delete = diff.getChangeType().name().equals("DELETE");
                    if(delete)
                        fileDiffMap.put("/" + diff.getOldPath(), diff.getChangeType().name());
                    else
                        fileDiffMap.put("/" + diff.getNewPath(), diff.getChangeType().name());
                    if(rename)
                        fileDiffMap.put("/"+diff.getOldPath(), "DELETE");
                }

                // Walking the new tree emits changed files in tree order and removes them from the
                // map, so only paths absent from this tree stay behind, such as /a.txt in the
                // rename example.
                while(treeWalk.next()) {
                    if (treeWalk.isSubtree())
                        continue;
                    HashMap file = new HashMap();
                    String filePath = "/" + treeWalk.getPathString();
                    boolean addRename = false;
                    if(fileDiffMap.get(filePath) != null) {
                        String chgType = fileDiffMap.get(filePath).toString();
                        if(chgType.equals("ADD") || chgType.equals("RENAME"))
                            addRename = true;
                        file.put("CHG_TYPE", chgType);
                        fileDiffMap.remove(filePath);
                        file.put("FILE_PATH", "/" + treeWalk.getPathString());
                        commitFileList.add(file);
                    }
                }

                // entries not present in the current tree (e.g. deleted files)
                if(!fileDiffMap.isEmpty()) {
                    // Leftovers come out in HashMap iteration order, after all files found in the
                    // tree.
                    Iterator itor = fileDiffMap.keySet().iterator();
                    while(itor.hasNext()) {
                        String filePath = itor.next().toString();
                        HashMap file = new HashMap();
                        file.put("CHG_TYPE", fileDiffMap.get(filePath).toString());
                        file.put("FILE_PATH", filePath);
                        commitFileList.add(file);
                    }
                }

            }catch(Exception e) {
                throw e;
            }finally {
                if(treeWalk != null)
                    treeWalk.close();
            }
        }
        commitMap.put("FILE_LIST", commitFileList);
        return commitMap;
    }


    /**
     * Returns the raw bytes of filePath as stored in the tree of commitId, which may be a full id,
     * an abbreviation or any name JGit can resolve; throws IllegalStateException when the path is
     * not in that tree.
     */
    public static byte[] getFileContent(Repository repository, String commitId, String filePath) throws Exception {
        RevWalk rw = new RevWalk(repository);
        RevCommit commit = rw.parseCommit(repository.resolve(commitId));
        RevTree revTree = commit.getTree();
        TreeWalk treeWalk = new TreeWalk(repository);
        treeWalk.addTree(revTree);
        treeWalk.setRecursive(true);
        // The first character is dropped because callers pass "/"-prefixed paths, so "/src/A.java"
        // matches the tree path "src/A.java".
        treeWalk.setFilter(PathFilter.create(filePath.substring(1)));
        if (!treeWalk.next()) {
            throw new IllegalStateException("Did not find expected file " + filePath);
        }
        ObjectId objectId = treeWalk.getObjectId(0);
        ObjectLoader loader = repository.open(objectId);
        // Objects JGit does not flag as large are loaded in one call; large ones are streamed into
        // memory instead, so the whole file is still returned as a single array.
        if(!loader.isLarge()) {
            treeWalk.close();
            return loader.getBytes();
        }else {
            ObjectStream os = null;
            ByteArrayOutputStream bos = null;
            try{
                os = loader.openStream();
                bos = new ByteArrayOutputStream();
                // Reads in chunks of up to 10 MiB.
                byte[] bytes = new byte[10*1024*1024];
                int len;
                while((len = os.read(bytes)) > -1) {
                    bos.write(bytes, 0, len);
                }
                os.close();
                return bos.toByteArray();
            }catch(Exception e) {
                throw e;
            }finally {
                treeWalk.close();
                if(os != null)
                    try{os.close();}catch(Exception e) {}
                if(bos != null)
                    try{bos.close();}catch(Exception e) {}
            }
        }
    }

    /**
     * Lists commits reachable from latestCommit, newest first from the walk, stopping once
     * lastCommit is reached, then returns them oldest first; with lastCommit null the whole
     * history is returned. Example: A then B then C, lastCommit A, latestCommit C gives [B, C].
     */
    public static Collection<RevCommit> getCommitList(Repository repository, String lastCommit, String latestCommit) throws Exception{
        ArrayList<RevCommit> commitList = new ArrayList();
        RevWalk walk = new RevWalk(repository);
        if(lastCommit != null) {
            RevCommit toCommit = walk.parseCommit(repository.resolve(lastCommit));
            walk.markStart(toCommit);
        }
        RevCommit fromCommit = walk.parseCommit(repository.resolve(latestCommit));
        walk.markStart(fromCommit);
        for(RevCommit rev: walk) {
            // lastCommit is compared as text with each full hex id, so the stop happens only when
            // it is given as the full 40-character id.
            if(lastCommit != null && rev.getId().getName().equals(lastCommit))
                break;
            // Inserting at the front reverses the walk order into oldest first.
            commitList.add(0, rev);
        }
        walk.dispose();
        return commitList;
    }

}
