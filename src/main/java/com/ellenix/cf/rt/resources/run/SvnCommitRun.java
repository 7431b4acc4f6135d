/*
 * Commits resource sources to Subversion, making one commit per VCS connection. commit groups rows
 * by VCS_CONNECT_ID, opens an authenticated session from each group's connection info and passes
 * the group to commitToSvn. SvnCommitData turns a group into sorted maps of repository-relative
 * files and their parent directories. commitToSvn marks which of them are absent at HEAD, then
 * within one editor adds missing directories and opens or adds each file, sending its full content
 * fetched through ResourceRunner. A failure while editing aborts the edit, so none of that group
 * is committed.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.connect.ConnectManager;
import com.ellenix.cf.util.Crypt;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import jspeed.base.jdbc.CacheResultSet;

import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SvnCommitRun {
	
    /**
     * Supplies each file's content from its version row.
     */
    private ResourceRunner runner = ResourceRunner.getInstance();

    
    /**
     * Each connection group is committed separately, so a failure in a later group leaves earlier
     * groups' commits in place; exceptions go to ExceptionHandler and are then rethrown.
     */
    public void commit(CacheResultSet resourceList, String comment) throws Exception {
    	
    	SVNRepository repository = null;
    	
    	
        try {
        	
        	HashMap resourceMap = new HashMap();
        	
            // resourceMap receives one CacheResultSet per VCS_CONNECT_ID value, as the loop below
            // reads it.
            DBHelper.split(resourceMap, resourceList, "VCS_CONNECT_ID");

            HashMap paramMap = new HashMap();
            Iterator itor = resourceMap.entrySet().iterator();
            while(itor.hasNext()) {
            	
            	Map.Entry entry = (Map.Entry)itor.next();
            	
            	List vcsResourceList = DBHelper.cacheResultSet2List(  (CacheResultSet)entry.getValue() );

                paramMap.put("CONNECT_ID", entry.getKey().toString());
                HashMap connectionMap = ConnectManager.getInstance().getConnectionInfoById(paramMap);

                SvnCommitData svnCheckinData = new SvnCommitData(vcsResourceList);
                // Closing the previous session first keeps at most one session open; finally
                // closes the last one.
                if (repository != null) {
                	repository.closeSession();
                	repository = null;
                }
                repository = this.open(connectionMap);
                this.commitToSvn(repository, comment, svnCheckinData);
            	
            }

            
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
            throw e;
        }
        finally {
            if (repository != null) {
            	repository.closeSession();
            }
        }
    }
    
    /**
     * TARGET_IP holds the repository URL and FTP_ID/FTP_PASSWORD act as SVN credentials, with the
     * password decrypted first. testConnection fails before any edit when the URL or credentials
     * are bad.
     */
    private SVNRepository open(HashMap inHash) throws Exception {
    	SVNRepositoryFactoryImpl.setup();
    	SVNURL url = SVNURL.parseURIEncoded( inHash.get("TARGET_IP").toString());
    	SVNRepository repository = SVNRepositoryFactory.create(url);
    	
        Crypt crypt = new Crypt();
        String ftpPassword = crypt.decrypt((String) inHash.get("FTP_PASSWORD"));
        ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager((String) inHash.get("FTP_ID"), ftpPassword);    	
        repository.setAuthenticationManager(authManager);
        repository.testConnection();
    	
        return repository;
    }
    
    
    /**
     * Existence checks at HEAD (revision -1) run before the commit editor is obtained, because the
     * editor needs to know whether each entry is added or opened.
     */
    private void commitToSvn(SVNRepository repository, String comment, SvnCommitData checkinData) throws Exception {
    	
        ISVNEditor editor = null;
    	
    	try {
            SortedMap<String, Boolean> orderedDirMap = checkinData.getMyOrderedDirMap();
            
            // 디렉토리가 저장소에 존재하는지 검색, 없으면 추가 대상으로 표시
            Iterator itor1 = orderedDirMap.entrySet().iterator();
            while(itor1.hasNext()) {
            	Map.Entry m = (Map.Entry)itor1.next();
            	String dir = (String)m.getKey();
            	Boolean is = (Boolean)m.getValue();
            	SVNNodeKind nodeKind = repository.checkPath(dir, -1);
            	// Replacing the value of an existing key does not change the TreeMap's structure,
            	// so the iteration continues normally.
            	if(nodeKind == SVNNodeKind.NONE) orderedDirMap.put(dir, false);
            }
            
            SortedMap<String, SvnCommitData.MyData> absFilePathMap = checkinData.getMyOrderedAbsFilePath();
            // 파일이 저장소에 존재하는지 검색, 없으면 추가 대상으로 표시
            Iterator itor2 = absFilePathMap.entrySet().iterator();
            while(itor2.hasNext()) {
            	Map.Entry m = (Map.Entry)itor2.next();
            	String file = (String)m.getKey();
            	SvnCommitData.MyData md = (SvnCommitData.MyData)m.getValue();
            	SVNNodeKind nodeKind = repository.checkPath(file, -1);
            	if(nodeKind == SVNNodeKind.NONE) md.setExist(false);
            }
            
    	    editor = repository.getCommitEditor(comment, null);

    	    editor.openRoot(-1);
    	    SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
    	    
    	    // Dir들 먼저 생성
            Iterator itor3 = orderedDirMap.entrySet().iterator();
            while(itor3.hasNext()) {
            	Map.Entry m = (Map.Entry)itor3.next();
            	String dir = (String)m.getKey();
            	Boolean b = (Boolean)m.getValue();
            	// Each added directory is opened under its parents and closed again, so the editor
            	// stack is back at the root before the next entry.
            	if(b == false) {
            		// The parent is found by skipping the trailing slash: "a/b/" gives "a", so "a"
            		// is opened; "a/" gives "" and nothing is opened. Sorted keys put a parent
            		// before its children, since a prefix sorts first.
            		int opened = openDirs(editor, dir.substring(0, Math.max(0, dir.lastIndexOf("/", dir.length() - 2))));
            		editor.addDir(dir, null, -1);
            		editor.closeDir();
            		for(int i = 0; i < opened; i++) editor.closeDir();
            	}
            }
    	    
    	    
    	    absFilePathMap = checkinData.getMyOrderedAbsFilePath();
            itor2 = absFilePathMap.entrySet().iterator();
            while(itor2.hasNext()) {
            	Map.Entry m = (Map.Entry)itor2.next();
            	String absFilePath = (String)m.getKey();
            	// "a/b/F.java" gives dirPath "a/b"; a root-level "F.java" gives "", so no
            	// directory is opened.
            	String dirPath = absFilePath.substring(0, Math.max(0, absFilePath.lastIndexOf("/")));
                SvnCommitData.MyData md = (SvnCommitData.MyData)m.getValue();
                HashMap versionMap = md.getVersionMap();
                byte[] source  = runner.getSource(versionMap);
    	        int opened = openDirs(editor, dirPath);
                // Existing files are opened at HEAD; missing ones are added.
                if( md.isExist() ) editor.openFile(absFilePath, -1);
                else editor.addFile(absFilePath, null, -1);
    	        editor.applyTextDelta(absFilePath, null);
    	        // With no base checksum, the whole source is sent as new text; the returned
    	        // checksum is passed to closeFile for verification.
    	        String checksum = deltaGenerator.sendDelta(absFilePath, new ByteArrayInputStream(source), editor, true);
    	        editor.closeFile(absFilePath, checksum);
    	        // Closing exactly the directories opened for this file returns the editor to the
    	        // root before the next file.
    	        for(int i = 0; i < opened; i++) editor.closeDir();
            }
            
            // The commit happens here; before this, nothing is written to the repository.
            editor.closeEdit();
    	    
    	} catch(Exception e) {
    		// Aborting discards the partial transaction before the exception is rethrown.
    		if(editor != null) editor.abortEdit();
    		throw e;
    	}
    }
    
    /**
     * Opens each path prefix in turn, e.g. "a/b" opens "a" then "a/b" and returns 2; empty
     * segments are skipped, so "" returns 0. Callers must close exactly the returned number.
     */
    private int openDirs(ISVNEditor editor, String dirPath) throws Exception {
    	int opened = 0;
    	String path = "";
    	for(String p : dirPath.split("/")) {
    		if(p.length() == 0) continue;
    		path += (path.length() == 0 ? "" : "/") + p;
    		editor.openDir(path, -1);
    		opened++;
    	}
    	return opened;
    }
    
    /**
     * Holds one connection group's rows, indexed into sorted file and directory maps.
     */
    class SvnCommitData {
    	
    	List<HashMap> myCommitVersionList = null;
    	SortedMap<String, MyData> myOrderedAbsFilePathMap = new TreeMap<String, MyData>();
    	/**
    	 * Directory keys end with "/"; true means present at HEAD, and commitToSvn sets false for
    	 * missing ones.
    	 */
    	SortedMap<String, Boolean> myOrderedDirMap = new TreeMap<String, Boolean>();
    	
    	public List<HashMap> getMyVersionList() {
    		return this.myCommitVersionList;
    	}
    	
    	public SortedMap<String, MyData> getMyOrderedAbsFilePath() {
    		return this.myOrderedAbsFilePathMap;
    	}
    	
    	public SortedMap<String, Boolean> getMyOrderedDirMap() {
    		return this.myOrderedDirMap;
    	}

    	public SvnCommitData(List<HashMap> files) {
            this.myCommitVersionList = files;
            this.init();
    	}
		
    	/**
    	 * Drops the first character of ORG_RES_PATH + RES_NAME, e.g. "/src/a/" + "F.java" gives
    	 * "src/a/F.java"; rows with the same path keep only the last.
    	 */
    	private void init() {
    		
    		int index = 0;
    		for(HashMap m : this.myCommitVersionList) {
    			String filepath = (m.get("ORG_RES_PATH").toString() + m.get("RES_NAME")).substring(1);
    			myOrderedAbsFilePathMap.put(filepath, new MyData(m));
    		}
    		
    		Iterator itor = myOrderedAbsFilePathMap.entrySet().iterator();
    		while(itor.hasNext()) {
    			Map.Entry m = (Map.Entry)itor.next();
    			String s = (String)m.getKey();
    			// A file at root level has no "/" here and needs no directory entry.
    			int slash = s.lastIndexOf("/");
    			if(slash < 0) continue;
    			// "src/a/F.java" registers "src/" and "src/a/", each only once.
    			String[] splitDir = s.substring(0, slash).split("/");
    			String paths = "";
    			for(String p : splitDir) {
    				paths += (p + "/");
    				if( myOrderedDirMap.containsKey(paths) == false ) myOrderedDirMap.put(paths, true);
    			}
    		}
    		
    	}
    	
    	/**
    	 * Pairs a version row with an existence flag that starts true and is cleared when HEAD
    	 * lacks the file.
    	 */
    	class MyData {
    		HashMap myVersionMap = null;
    		Boolean myExist = true;
    		
    		public HashMap getVersionMap() {
    			return this.myVersionMap;
    		}
    		
    		public MyData(HashMap versionMap ) {
    			this.myVersionMap = versionMap ;
    		}
    		
    		public void setExist(Boolean is) {
    			this.myExist = is;
    		}
    		
    		public boolean isExist() {
    			return this.myExist;
    		}
    	}
    }    
}
