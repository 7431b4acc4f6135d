/*
 * Applies one operation across a collection of IWorkFlowData objects that share a QueryHelper.
 * Each element is cast, its stored payload is read with getData, and that payload is passed to the
 * element's own insert, update or delete. Elements run in the collection's iteration order. The
 * first exception stops the loop and is rethrown, and elements handled before it have already been
 * processed.
 */
package com.ellenix.cf.process;

import java.util.Collection;
import java.util.Iterator;

import jspeed.base.jdbc.QueryHelper;

public class WorkFlowDataController {
    
    /**
     * 데이터 입력
     *
     * 
     * @param qHelper queryHelper
     * @param enlists enList
     * @throws Exception 예외
     */
    public void insert(QueryHelper qHelper, Collection enlists) throws Exception {
        try {
            Iterator iter = enlists.iterator();
            IWorkFlowData iWorkFlowData = null;
            while (iter.hasNext()) {
                // An element that does not implement IWorkFlowData throws ClassCastException here;
                // an empty collection runs no operation.
                iWorkFlowData = (IWorkFlowData)iter.next();
                iWorkFlowData.insert(qHelper, iWorkFlowData.getData());
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * 데이터 갱신
     *
     * 
     * @param qHelper queryHelper
     * @param enlists enList
     * @throws Exception 예외
     */
    public void update(QueryHelper qHelper, Collection enlists) throws Exception {
        try {
            Iterator iter = enlists.iterator();
            IWorkFlowData iWorkFlowData = null;
            while (iter.hasNext()) {
                iWorkFlowData = (IWorkFlowData)iter.next();
                // Each element's update receives its own getData result, so setData must be called
                // on every element before this runs.
                iWorkFlowData.update(qHelper, iWorkFlowData.getData());
            }
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * 데이터 삭제
     *
     * 
     * @param qHelper queryHelper
     * @param enlists enList
     * @throws Exception 예외
     */
    public void delete(QueryHelper qHelper, Collection enlists) throws Exception {
        try {
            Iterator iter = enlists.iterator();
            IWorkFlowData iWorkFlowData = null;
            while (iter.hasNext()) {
                iWorkFlowData = (IWorkFlowData)iter.next();
                iWorkFlowData.delete(qHelper, iWorkFlowData.getData());
            }
        } catch (Exception e) {
            throw e;
        }
    }

}
