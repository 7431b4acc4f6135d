/*
 * Answers workflow questions about process definitions, activities and process instances. It
 * either runs named SQL through QueryService and DBHelper or asks the workflow engine's
 * WorkService and ProcessInstService. The CF_OPTIONS code EXT_WF_USE_YN picks the source: with
 * external workflow on, instance status and step names come from project tables and common codes
 * instead of the engine. Every method is static and keeps no state between calls. Query parameters
 * travel as HashMaps of String values keyed by column name.
 */
package com.ellenix.cf.util;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.ResIdHelper;
import com.itplus.wf.def.act.WfactModel;
import com.itplus.wf.def.proc.WfprocModel;
import com.itplus.wf.inst.ProcessInstService;
import com.itplus.wf.work.ProcInstModel;
import com.itplus.wf.work.WorkService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import jspeed.base.dao.CommonDAO;
import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

/**
 * <pre>
 * 워크 플로우 관련 helper
 * </pre>
 */
public class WFHelper {

	public final static String RCS_ID = "$Id: WFHelper.java,v 1.5 2017/08/14 08:48:34 devuser Exp $";
    
    /**
     * 시작 activity 인지 조회
     * @param groupIds
     * @param procId
     * @param procVerId
     * @param actId
     * @return
     */
    public static boolean findStartAct(BigDecimal[] groupIds, int procId, int procVerId, int actId) throws Exception {

        // Declared outside the try so the finally block can release it whether the query succeeds,
        // finds nothing or throws.
        CacheResultSet crset = null;
        
        try {
            Logger logger = new Logger("out"); 
            String groupId = ResIdHelper.getCommaResIds(groupIds);
            logger.println(128, "GROUP ID=" + groupId);
        
            String queryKey = "cf.util.WFHelper.findStartAct";
            // The stored SQL for this key is finished here: the comma-joined group ids and a
            // closing parenthesis follow it directly, so the stored text has to end inside an open
            // parenthesised list. The placeholders for process, version and activity come after
            // it.
            StringBuffer buffer = new StringBuffer(QueryService.getInstance().getSQL(queryKey));
            buffer.append(groupId + ") ");
            buffer.append(" AND PROC_ID = ? ");
            buffer.append(" AND PROC_VER_ID = ? ");
            buffer.append(" AND ACT_ID = ? ");
            
            HashMap inHash = new HashMap();
            inHash.put("PROC_ID",String.valueOf(procId));
            inHash.put("PROC_VER_ID",String.valueOf(procVerId));
            inHash.put("ACT_ID",String.valueOf(actId));
            
            crset = DBHelper.findObjs(queryKey,buffer.toString(), inHash);
            
            // One matching row is enough to report a start activity; the row's columns are never
            // read.
            if (crset.next()) {
                return true;
            } else {
                return false;
            }
         } catch (Exception e) {
             // Any failure, from building the group id list to the query itself, is reported as
             // false, so a caller cannot tell an error from "not a start activity".
             return false;
         }finally {
            DBHelper.release(crset);
         }        
    }
    
    public static List findActByOrder (int procId, int procVerId) throws Exception {

        CacheResultSet crset = null;
        
        try {
            Logger logger = new Logger("out"); 
            
            logger.println(128, "PROC ID=" + procId);
            logger.println(128, "PROC Version ID=" + procVerId);
        
            String queryKey = "cf.util.WFHelper.findActByOrder";
            
            HashMap inHash = new HashMap();
            inHash.put("PROC_ID",String.valueOf(procId));
            inHash.put("PROC_VER_ID",String.valueOf(procVerId));
            
            // DBHelper turns the result into a List, so the order of activities comes from the SQL
            // stored under the key above.
            return DBHelper.cacheResultSet2List(DBHelper.findObjs(queryKey,inHash));
            
         } catch (Exception e) {
             throw e;
         }finally {
            DBHelper.release(crset);
         }        
    }
    
    public static HashMap findDevActId(int procId, int procVerId) throws Exception {

        CacheResultSet crset = null;
        
        try {
            Logger logger = new Logger("out"); 
            
            logger.println(128, "PROC ID=" + procId);
            logger.println(128, "PROC Version ID=" + procVerId);
        
            String queryKey = "cf.util.WFHelper.findDevActId";
            
            HashMap inHash = new HashMap();
            inHash.put("PROC_ID",String.valueOf(procId));
            inHash.put("PROC_VER_ID",String.valueOf(procVerId));
            // Restricts the query to activities whose IS_DEV_ACT attribute is "Y"; the result set
            // is then collapsed into one HashMap rather than a list.
            inHash.put("ACT_ATTR_VALUE","Y");
            inHash.put("ACT_ATTR_NAME","IS_DEV_ACT");
            return DBHelper.cacheResultSet2HashMap(DBHelper.findObjs(queryKey,inHash));
            
         } catch (Exception e) {
             throw e;
         }finally {
            DBHelper.release(crset);
         }        
    }

    public static String getStepNameByInstIdNStepType(HashMap inHash) throws Exception {
        String stepName = null;

        // Read once before any lookup, with "N" as the fallback, so by default the internal
        // workflow tables are queried.
        String extWfUseYn = StringHelper.evl(CodeServiceUtil.findCode("CF_OPTIONS","EXT_WF_USE_YN"), "N");
        
    	CommonDAO dao = null;
    	
    	try {
    		
			String stepType = StringHelper.evl(inHash.get("STEP_TYPE"),"");

			// 내부 워크플로우 사용 시
        	if ("N".equals(extWfUseYn)) {
				
                // The DAO is created only on this path, so dao stays null on the external one. The
                // whole inHash goes to the stored query, so the caller's map must carry every key
                // that query binds.
                dao = new CFCommonDAO();

                // 단계 타입 명을 가져온다.
                HashMap result = DBHelper.cacheResultSet2HashMap(dao.executeQuery("cf.workflow.WFHelper.getStepNameByInstIdNStepType",inHash));
            
                stepName = StringHelper.evl(result.get("STEP_TYPE_NM"),"");

        	// 외부 워크플로우 공통코드 사용 시	
            } else {
            	stepName = CodeServiceUtil.findCode("EXT_WF_STEP_CD", stepType);
            }
            
        } catch (Exception e) {
            // The error goes to ExceptionHandler and is then rethrown, so callers still see it;
            // the finally block releases the DAO either way.
            ExceptionHandler.handleException(e);
            throw e;
        } finally {
            DBHelper.release(dao);
        }
        return stepName;
    }

    /**
     * 프로젝트 완료 여부 검사
     */
    public static boolean isFinished(String instId) {
        try {
        	String prjStatus = null;
        	
        	// Only "Y" selects the project table; any other value, including an unset one, asks
        	// the workflow engine.
        	if ("Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","EXT_WF_USE_YN"))) {	//외부 워크플로우 적용 시
		    	HashMap prjMap = new HashMap();
		    	prjMap.put("INST_ID", instId);
		    	prjMap.put("USER_ID", "-1");
		    	prjMap = DBHelper.cacheResultSet2HashMap(DBHelper.findObjs("com.ellenix.cfclient.actions.project.inst.selectProjectInfo",prjMap));
		    	prjStatus = (String) prjMap.get("STATUS");
        	} else {
                // instId must be numeric here; a non-numeric id throws inside the try, and the
                // method then answers false.
                ProcInstModel procModel = WorkService.getInstance().getProcInst(Integer.parseInt(instId));
                prjStatus = procModel.getInstStatusCd();
        	}

            if (!"FINISHED".equals(prjStatus)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            // Any failure, including an unknown instance, is reported as "not finished".
            return false;
        }
    }
    
    /**
     * 프로젝트 삭제 여부 검사
     */
    public static boolean isDeleted(String instId) {
        try {
        	String prjStatus = null;
        	// Same status lookup as isFinished; only the value compared below differs.
        	if ("Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","EXT_WF_USE_YN"))) {	//외부 워크플로우 적용 시
		    	HashMap prjMap = new HashMap();
		    	prjMap.put("INST_ID", instId);
		    	prjMap.put("USER_ID", "-1");
		    	prjMap = DBHelper.cacheResultSet2HashMap(DBHelper.findObjs("com.ellenix.cfclient.actions.project.inst.selectProjectInfo",prjMap));
		    	prjStatus = (String) prjMap.get("STATUS");
        	} else {
	            ProcInstModel procModel = WorkService.getInstance().getProcInst(Integer.parseInt(instId));
	            prjStatus = procModel.getInstStatusCd();
        	}

            if (!"DELETED".equals(prjStatus)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 모델에 지정한 요청 처리 양식 속성값을 조회
     */
    public static boolean useRequestConf(String instId) {
        boolean result = false;
        try {
        	ProcInstModel procModel = WorkService.getInstance().getProcInst(Integer.parseInt(instId));
			// Reads USE_REQUEST_CONF from the process definition behind the instance. Only the
			// string "Y" counts, and a missing attribute gives false without consulting the global
			// option.
			Object value = ProcessInstService.getInstance().getProc(procModel.getProcId().intValue()).getAttribute("USE_REQUEST_CONF");
			if (value != null) {
				if ("Y".equals(value.toString())) {
					result = true;
				}
			}
        } catch (Exception e) {
            // The global CF_OPTIONS code REQUEST_CONF_YN decides only when loading the instance or
            // its process throws.
            if ("Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","REQUEST_CONF_YN"))) {
            	result = true;
			}
        }
        return result;
    }
    
	public static void convertWFTitle(List<HashMap> list, String lang) throws Exception {
		// Titles are resolved only for the internal engine; with external workflow the list is
		// left untouched.
		if(!"Y".equals(CodeServiceUtil.findCode("CF_OPTIONS","EXT_WF_USE_YN"))) {	//외부 워크플로우 미적용 시
			for(HashMap map : list) {
				// Maps are updated in place: rows holding both PROC_ID and ACT_ID get PROC_NAME
				// and ACT_NAME in the given language, overwriting existing values. Other rows are
				// skipped. Each qualifying row costs two engine lookups.
				if(map.get("PROC_ID") != null && map.get("ACT_ID") != null) {
					WfprocModel procModel = ProcessInstService.getInstance().getProc(Integer.parseInt(map.get("PROC_ID").toString()));
					map.put("PROC_NAME", procModel.getFieldTitle(lang));
					WfactModel actModel = ProcessInstService.getInstance().getActivity(Integer.parseInt(map.get("ACT_ID").toString()));
					map.put("ACT_NAME", actModel.getFieldTitle(lang));
				}
			}
		}
	}	
}
