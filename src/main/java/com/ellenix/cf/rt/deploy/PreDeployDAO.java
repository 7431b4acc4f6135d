/*
 * Runs pre-deploy statements under the cf.deploy.PreDeployDAO key prefix through the inherited
 * executeQuery and executeUpdate. The update-style methods pass the caller's HashMap and return
 * the int result unchanged. getNextId is the one method that reads a value itself, taking it from
 * the first row of a query run without parameters.
 */
package com.ellenix.cf.rt.deploy;

import com.ellenix.cf.rt.common.AbstractCFCommonDAO;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.query.DBAssistant;

public class PreDeployDAO extends AbstractCFCommonDAO {

    /**
     * Calls the superclass no-argument constructor explicitly; the DBAssistant form below hands in
     * an existing assistant instead.
     */
    public PreDeployDAO() throws Exception {
        super();
    }

    public PreDeployDAO(DBAssistant dbAssistant) throws Exception {
        super( dbAssistant );
    }

    /* ********************************************************************** */
    /* 기본 함수 */
    /* ********************************************************************** */

    @Override
    public CacheResultSet findObj(HashMap inHash) throws Exception {
        return null;
    }
    
    @Override
    public CacheResultSet findObjs(HashMap inHash) throws Exception {
        return null;
    }
    
    @Override
    public int insert(HashMap inHash) throws Exception {
        return 0;
    }

    @Override
    public int update(HashMap inHash) throws Exception {
        return 0;
    }

    @Override
    public int delete(HashMap inHash) throws Exception {
        return 0;
    }



    /* ********************************************************************** */
    /* 다음 ID 값을 가져옴 */
    /* ********************************************************************** */

    public String getNextId() throws Exception {
        String preDeployGrpId = null;
        
        // The query takes no parameter map, so the one-argument executeQuery is used.
        CacheResultSet sResultSet = executeQuery("cf.deploy.PreDeployDAO.getNextId");
        
        // Moves to the first row before reading, since getString reads from the current row.
        sResultSet.next();
        
        // Only column 1 of the first row is read; any later rows are ignored.
        preDeployGrpId = sResultSet.getString(1);
        
        return preDeployGrpId;
    }

    /* ********************************************************************** */
    /* Pre Deploy Info 의 입력/수정 */
    /* ********************************************************************** */

    public int insertUpdatePreDeployInfo(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.PreDeployDAO.insertUpdatePreDeployInfo", inHash);
    }

    public int deletePreDeployInfo(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.PreDeployDAO.deletePreDeployInfo", inHash);
    }

    /**
     * Pre-deploy map rows have separate delete and insert statements here and no update.
     */
    public int deletePreDeployMap(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.PreDeployDAO.deletePreDeployMap", inHash);
    }

    public int insertPreDeployMap(HashMap inHash) throws Exception {
        return executeUpdate("cf.deploy.PreDeployDAO.insertPreDeployMap", inHash);
    }
    
    /* ********************************************************************** */
    /* 배포 그룹 ID Update */
    /* ********************************************************************** */
    
    public int updateDeployGroupId(HashMap inHash) throws Exception {
        // Returns executeUpdate's int for the group id statement as is.
        return executeUpdate("cf.deploy.PreDeployDAO.updateDeployGroupId", inHash);
    }   

}
