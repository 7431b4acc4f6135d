/*
 * Data access for script definitions, parent-to-child script links together with their run
 * results, and business-location links. Every method passes its map to the inherited executeQuery
 * or executeUpdate and returns the result set or the update count unchanged. Queries take their
 * bind values from the map, such as ALL_SCRIPT_ID or PAR_ALL_SCRIPT_ID, and transactions are left
 * to the caller.
 */
package com.ellenix.cf.rt.script;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * Each method runs one named query keyed under com.ellenix.cfclient.script.AllScriptDAO, with inHash
 * supplying the bind values.
 */
public class AllScriptDAO extends AbstractCFCommonDAO {
    public static final String RCS_ID = "$Id: $";

    public AllScriptDAO(DBAssistant dba) throws Exception {
        super(dba);
    }
    
    public AllScriptDAO() throws Exception {
        super();
    }
    
    @Override
    public CacheResultSet findObj(HashMap inHash) throws Exception {
        return null;
    }
    
    /**
     * Moves to the first row and returns its first column as a string.
     * AllScriptMgr.createScriptFile uses that value as ALL_SCRIPT_ID for the new script and its
     * parameters.
     */
    public String getNextId() throws Exception{
        CacheResultSet rs = executeQuery("com.ellenix.cfclient.script.AllScriptDAO.getNextId");
        rs.next();
        return rs.getString(1);
    }

    @Override
    public CacheResultSet findObjs(HashMap inHash) throws Exception {
        // Backs AllScriptMgr.getScriptFileList, so its filter keys are whatever that caller's map
        // holds.
        return executeQuery("com.ellenix.cfclient.script.AllScriptDAO.getScriptFileList", inHash);
    }

    @Override
    public int insert(HashMap inHash) throws Exception  {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.insert", inHash);
    }

    @Override
    public int update(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.update", inHash);
    }

    @Override
    public int delete(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.delete", inHash);
    }

    public CacheResultSet getScriptFileInfoById(HashMap inHash) throws Exception {
        return executeQuery("com.ellenix.cfclient.script.AllScriptDAO.getScriptFileInfoById", inHash);
    }

    public CacheResultSet getChildScriptListByParScriptId(HashMap inHash) throws Exception {
        // ParallelScriptRunHook passes its whole input map here, and the rows come back to be
        // split into run groups.
        return executeQuery("com.ellenix.cfclient.script.AllScriptDAO.getChildScriptListByParScriptId", inHash);
    }

    public int insertChild(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.insertChild", inHash);
    }
    
    public int deleteChild(HashMap inHash) throws Exception {
        // Used both when a script is deleted and when its child list is replaced in
        // saveChildScript, with the caller's map supplying the key.
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.deleteChild", inHash);
    }

    public int deleteChildByConnectId(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.deleteChildByConnectId", inHash);
    }

    public int updateChildResult(HashMap inHash) throws Exception {
        // Called once per child after its task has finished, with a map that already carries
        // PAR_ALL_SCRIPT_ID and START_DT besides the task's own parameters.
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.updateChildResult", inHash);
    }

    /**
     * Desc : insertBizLoc
     * @param  : inHash
     * @return : int
     * @throws Exception
     */
    public int insertBizLoc(HashMap inHash) throws Exception {
        // saveBizLoc calls this once per row, after deleteBizLoc has cleared the script's existing
        // rows.
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.insertBizLoc", inHash);
    }
    
    /**
     * Desc : deleteBizLoc
     * @param  : inHash
     * @return : int
     * @throws Exception
     */
    public int deleteBizLoc(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.deleteBizLoc", inHash);
    }
    
    public int deleteBizLocByBizLocId(HashMap inHash) throws Exception {
        return executeUpdate("com.ellenix.cfclient.script.AllScriptDAO.deleteBizLocByBizLocId", inHash);
    }
}
