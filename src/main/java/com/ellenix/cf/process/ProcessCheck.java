package com.ellenix.cf.process;

import com.ellenix.cf.util.DBHelper;
import com.ellenix.express.server.dao.SQLMapHandler;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

import jspeed.base.http.HttpRequestWrapper;
import jspeed.base.jdbc.QueryHelper;
import jspeed.base.log.LogService;
import jspeed.base.query.QueryService;
import jspeed.base.util.StringHelper;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlSource;

/**
 * WorkService 활동 처리시 사전 체크 항목들에 대한 클래스
 */
public class ProcessCheck {

	/**
	 * Token 처리시 권한 체크 
	 * 태스크에 대한 정보를 조회하여
	 * 값이 존재하지 않거나, 
	 * ACT_ID가 요청받은 값과 일치할 경우 Token 처리가 가능하다
	 * 
	 * @param qHelper QueryHelper
	 * @param instId WORK_ID (BPMN Instance ID)
	 * @param currentActId 요청된 ACT_ID
	 * @return 권한보유시 true
	 * @throws Exception
	 */
	public boolean isExcutableActivity (QueryHelper qHelper, String instId, String currentActId) throws Exception{
		// Returns true when no task row exists for instId, so an instance without a stored ACT_ID
		// passes the check.
		ResultSet rset=null;
		try{
			// String.valueOf turns a null instId into the text "null" instead of a null bind
			// value.
			Object[] oParam = {String.valueOf(instId)};
			String sql=QueryService.getInstance().getSQL("com.ellenix.cf.rt.process.ProcessCheck.isExcutableActivity");
			rset=qHelper.executeQuery(sql, oParam);
			String dbActId =null;
			
			// Only the first row is read; any further rows do not affect the result.
			if(rset.next()){
				dbActId = StringHelper.evl(rset.getString("ACT_ID"),"");	//DB의 ACT_ID					
				// currentActId must not be null here, or this throws; the DB value is never null
				// after evl.
				if(currentActId.equals(dbActId))	return true;
				else								return false;
				
			}else{
				//해당하는 ACT_ID가 없을경우
				//우선 권한체크로직을 통과시킨다.
				return true;
			}

		}catch(Exception ex){
			throw ex;
			
		}finally{
			DBHelper.release(rset);
		}
	}
	
	/**
	 * 요청 파라미터를 sql.xml의 파라미터와 binding 하기위한 사전작업
	 * @param req
	 * @throws Exception
	 */
	public void requestToHashMap ( String queryKey, HttpRequestWrapper req, HashMap inHashMap) throws Exception{
		// Reads the bind parameter names of the mapped statement and copies the matching request
		// values into inHashMap, with "" when a value is absent.
		MappedStatement mst = SQLMapHandler.getInstance().getSqlSessionFactory().getConfiguration().getMappedStatement(queryKey);
		SqlSource sql = mst.getSqlSource();
		// A null parameter object is passed only to list the mapping names; dynamic SQL parts that
		// depend on parameters may yield a different list.
		BoundSql bsql=sql.getBoundSql(null);
		List<ParameterMapping> mappingList = bsql.getParameterMappings();
		
		if(mappingList != null && mappingList.size() > 0){
			String paramName = null;
			for (ParameterMapping m: mappingList) {
				paramName = m.getProperty();
				// Every bound value is logged at level 128, including its raw request value.
				LogService.getInstance().getLogger().println(128, paramName + " : " + req.getString(m.getProperty(),""));
				inHashMap.put(paramName, req.getString(m.getProperty(),""));
			}
		}
	}
}
