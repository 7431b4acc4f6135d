/*
 * Base for workflow data objects that run through MCommonDAO. A caller stores a payload with
 * setData, and a controller later reads it back with getData and passes it to the subclass's
 * insert, update or delete. Subclasses supply those operations. findObj and findObjs run a named
 * query and turn the cached rows into a HashMap or a List. They then release the result set and
 * call close() on this DAO, whether the query succeeds or throws.
 */
package com.ellenix.cf.process;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ValidationHelper;
import com.ellenix.express.server.dao.MCommonDAO;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

/**
 * IWorkFlowData2를 구현하는 추상클래스이다<br>
 */
public abstract class AbstractWorkFlowData2DAO extends MCommonDAO implements IWorkFlowData2 {
    /**
     * Payload held between setData and getData; it stays null until setData is called.
     */
    private Object objData;

    public AbstractWorkFlowData2DAO() throws Exception {
    }

    /**
     * 생성자
     *
     * @param conn conn
     * @throws Exception 예외
     */
    public AbstractWorkFlowData2DAO(Connection conn) throws Exception {
        super(conn);
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.process.IWorkFlowData2#setData(java.lang.Object)
     */
    @Override
    public void setData(Object obj) throws Exception {
        this.objData = obj;
    }

    /* (non-Javadoc)
     * @see com.ellenix.cf.process.IWorkFlowData2#getData()
     */
    @Override
    public Object getData() throws Exception {
        return this.objData;
    }

    /**
     * Passes queryKey to ValidationHelper.validNull before any query runs, then converts the
     * cached result into one HashMap. The finally block still runs when validation throws, with
     * crset still null at that point.
     */
    public HashMap findObj(String queryKey, HashMap inHashMap) throws Exception {
        CacheResultSet crset = null;
        try {
            // queryKey에 대한 유효성 체크
            ValidationHelper.validNull(queryKey, "Input Query Key is Empty");

            crset = executeQuery(queryKey, inHashMap);
            return DBHelper.cacheResultSet2HashMap(crset);
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(crset);
            if (this != null) {
                close();
            }
        }
    }

    public List findObjs(String queryKey, HashMap inHashMap) throws Exception {
        CacheResultSet crset = null;
        try {
            // queryKey에 대한 유효성 체크
            ValidationHelper.validNull(queryKey, "Input Query Key is Empty");

            crset = executeQuery(queryKey, inHashMap);
            return DBHelper.cacheResultSet2List(crset);
        } catch (Exception e) {
            throw e;
        } finally {
            DBHelper.release(crset);
            if (this != null) {
                close();
            }
        }
    }
}
