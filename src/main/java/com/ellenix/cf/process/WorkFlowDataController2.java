package com.ellenix.cf.process;

import com.ellenix.express.server.dao.MCommonDAO;

import java.util.Collection;
import java.util.Iterator;

/**
 * IWorkFlowData2 목록을 하나의 MCommonDAO로 일괄 처리하는 클래스
 */
public class WorkFlowDataController2 {
    
    /**
     * 데이터 입력
     *
     * 
     * @param qHelper queryHelper
     * @param enlists enList
     * @throws Exception 예외
     */
    public void insert(MCommonDAO qHelper, Collection enlists) throws Exception {
        try {
            // A null collection throws NullPointerException; an empty one does nothing.
            Iterator iter = enlists.iterator();
            IWorkFlowData2 iWorkFlowData = null;
            while (iter.hasNext()) {
                // An element that does not implement IWorkFlowData2 throws ClassCastException.
                iWorkFlowData = (IWorkFlowData2)iter.next();
                // The first exception stops the loop; items already processed are not undone here.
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
    public void update(MCommonDAO qHelper, Collection enlists) throws Exception {
        try {
            Iterator iter = enlists.iterator();
            IWorkFlowData2 iWorkFlowData = null;
            while (iter.hasNext()) {
                iWorkFlowData = (IWorkFlowData2)iter.next();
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
    public void delete(MCommonDAO qHelper, Collection enlists) throws Exception {
        try {
            Iterator iter = enlists.iterator();
            IWorkFlowData2 iWorkFlowData = null;
            while (iter.hasNext()) {
                iWorkFlowData = (IWorkFlowData2)iter.next();
                iWorkFlowData.delete(qHelper, iWorkFlowData.getData());
            }
        } catch (Exception e) {
            throw e;
        }
    }

}
