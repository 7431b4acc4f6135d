/*
 * Holds short-lived command maps under generated hex UUID ids: insertCommand stores a map and
 * returns its id, getCommand looks it up and removeCommand drops it. Entries live in a static
 * ConcurrentHashMap shared by the one instance from getInstance; when WAS clustering is on, each
 * write and removal is mirrored to the NetCommandDAO table and a local miss falls back to that
 * table. A CommandMapMon thread started by the constructor expires entries and purges old table
 * rows every five minutes.
 */
package com.ellenix.cf.rt.netcmd;

import com.ellenix.cf.util.CFOptionHelper;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.dao.idgen.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class NetCommandManager {

	private static NetCommandManager singleton = null;
	private static ConcurrentHashMap commandMap = null;
	private Runnable cleanerMon = null;
	private boolean useDB = false;
	
	
	/**
	 * The cleaner thread starts before getInstance assigns commandMap, but it first touches the
	 * map only after a five-minute sleep.
	 */
	public NetCommandManager() {
		useDB = CFOptionHelper.isWasClustering();
		Thread thread = new Thread(new CommandMapMon());
		thread.start();
	}
	
	public static synchronized NetCommandManager getInstance() {
		// The check is synchronized, so only one instance, cleaner thread and commandMap are created.
		if( singleton == null ) {
			singleton = new NetCommandManager();
			commandMap = new ConcurrentHashMap();			
		}
		return singleton;
	}
	
	
	private void setCommand(String id, Object content) throws Exception {		
		commandMap.put(id, content);
		
		if( useDB ) {
			NetCommandDAO dao = null;
			try{
				dao = new NetCommandDAO();
				dao.insert(id, content);
			}catch(Exception e) {
				throw e;
			}finally{
				DBHelper.release(dao);
			}			
		}		
	}
	
	public HashMap getCommand(String id) throws Exception {
		if( commandMap.containsKey(id) ) {
			// A local hit leaves the entry in place, so the id can be read again until
			// removeCommand or the cleaner drops it; the table path consumes the row, since select
			// already deletes it.
			return (HashMap)commandMap.get(id);
		}else{
			if( useDB ) {
				NetCommandDAO dao = null;
				try{
					dao = new NetCommandDAO();
					HashMap result = dao.select(id);
					dao.delete(id);
					return result;
				}catch(Exception e) {
					throw e;
				}finally{
					DBHelper.release(dao);
				}							
			}
		}
		
		return null;
	}

	public void removeCommand(String id) throws Exception {
		commandMap.remove(id);
		
		if( useDB ) {
			NetCommandDAO dao = null;
			try{
				dao = new NetCommandDAO();
				dao.delete(id);
			}catch(Exception e) {
				throw e;
			}finally{
				DBHelper.release(dao);
			}							
		}
	}
	
	public String insertCommand(HashMap content) throws Exception {
		String id = null;
		
		try {
			id = new UUIDHexGenerator().generate().toString();
			setCommand(id, content);
			return id;
		}catch (Exception e) {
			throw e;
		}
	}
	
	class CommandMapMon implements Runnable {

		Iterator keys = null;
				
		public void run() {
			while(true) {
				try{
					// A key seen at one pass is removed at the next, so an entry lives five to ten
					// minutes: one inserted one minute after a pass is snapshotted four minutes
					// later and removed five minutes after that, nine minutes in all.
					Thread.sleep(5 * 60 * 1000);
					
					// commands already present at the previous pass are removed
					if( keys != null ) {
						while(keys.hasNext()) {
							String key = keys.next().toString();
							
							if( commandMap.containsKey(key) ) {
								removeCommand(key);
							}
						}
						
						keys = null;
					}
					
					// Keeps a snapshot of the current keys for the next pass, so keys added later
					// are not swept on that pass.
					keys = new ArrayList(commandMap.keySet()).iterator();
					
					
					if( useDB ) {
						NetCommandDAO dao = null;
						
						try{
							dao = new NetCommandDAO();
							dao.deleteGarbage();
						}catch(Exception e) {
							throw e;
						}finally{
							DBHelper.release(dao);
						}							
					}
					
				}catch(Exception e) {
					// Any failure, including the rethrown DAO error, is only logged here and the
					// loop goes on, so the cleaner thread never ends.
					ExceptionHandler.handleException(e);
				}
			}
		} 		
	}
}
