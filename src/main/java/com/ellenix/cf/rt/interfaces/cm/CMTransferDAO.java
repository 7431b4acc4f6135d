/*
 * Data access for CM transfer rows and the batch log: each method runs one named query through
 * CFCommonDAO's executeUpdate or executeQuery and returns the update count or a cached result set.
 * The no-argument constructor takes the superclass's default setup, the other shares a caller's
 * DBAssistant. The insert and insertDelete query ids are also passed directly to addBatch in
 * CMInterface, so renaming a query means changing both places.
 */
package com.ellenix.cf.rt.interfaces.cm;

import com.ellenix.cf.rt.common.CFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

/**
 * <p>Title: CMTransferDAO class</p>
 */
public class CMTransferDAO extends CFCommonDAO {
    public CMTransferDAO() throws Exception { }
    public CMTransferDAO(DBAssistant dbAssistant) throws Exception {
        super(dbAssistant);
    }
    
    public int insert(HashMap param) throws Exception {
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.insert", param);
    }
    
    public int insertDelete(HashMap param) throws Exception {
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.insertDelete", param);
    }
    
    public int updateResult(HashMap param) throws Exception {
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.updateResult", param);
    }	
	
    public int insertResultByRepSendLocId(HashMap param) throws Exception {
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.insertResultByRepSendLocId", param);
    }
    
    /**
     * Passes an empty parameter array, so the query is run with no bound values.
     */
    public CacheResultSet getNotFinished() throws Exception {
        return executeQuery("cf.rt.interfaces.cm.CMTransferDAO.getNotFinished", new Object[0]);
    }	
    
    public CacheResultSet getResListByRepSendLocId(HashMap inHash) throws Exception {
        return executeQuery("cf.rt.interfaces.cm.CMTransferDAO.getResListByRepSendLocId", inHash);
    }	

    /**
     * Batch 오류 로그를 저장한다.
     *
     * @param param 전송할 pgm 정보 및 오류로그
     * @return
     * @throws Exception
     */
	public int insertBatchErr(HashMap param) throws Exception {
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.insertBatchErr",param);
	}
    /**
     * Batch 로그를 저장한다.
     *
     * @param param
     * @return
     * @throws Exception
     */
	public int insertBatchLog(HashMap param) throws Exception {
        // CMTransferTask calls this before sending and updateBatchLog afterwards, passing the same
        // status map each time.
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.insertBatchLog",param);
	}
    /**
     * Batch 로그를 갱신한다.
     *
     * @param param
     * @return
     * @throws Exception
     */
	public int updateBatchLog(HashMap param) throws Exception {
        // Writes back the map's final state, including END_DT, STATUS and RESULT, as set by
        // CMTransferTask.
        return executeUpdate("cf.rt.interfaces.cm.CMTransferDAO.updateBatchLog",param);
	}

}
