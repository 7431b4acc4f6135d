/*
 * Maps the selected resources and their related parent and child resources onto an impact instance
 * in one ResourceDAO transaction. run expands SELECT_LIST through the resource manager and merges
 * the ids without duplicates. If SELECT_PGM_LIST has entries, it updates them first. It then
 * deletes and re-maps the merged list before the commit hooks run. Failures roll back and rethrow,
 * and the DAO is released in every case.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.auth.AuthHelper;
import com.ellenix.cf.rt.resources.IResourceManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.web.CFAppInit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.query.DBAssistant;

public class MapCRImpactResRun  extends AbstractAccessCheckRun{
	ResourceDAO resourceDAO;

	public MapCRImpactResRun(BigDecimal instId, BigDecimal taskId,
			BigDecimal userId, String locale) throws Exception {
		super(instId, taskId, userId, locale);
	}

	/**
	 * 선택된 자원과 그 부모/자식 자원을 영향도 Instance에 매핑
	 * @param inHash
	 * @throws Exception
	 */
	public void run(HashMap inHash) throws Exception{
		
		try{
			IResourceManager resourceManager = CFAppInit.getResourceManager();
			resourceDAO = new ResourceDAO();
			resourceDAO.begin();
			String[] selectList = (String[]) inHash.get("SELECT_LIST");
			String[] selectPgmList = (String[]) inHash.get("SELECT_PGM_LIST");
			String [] parents = new String[0];
			
			// Only a non-empty selection is expanded; with an empty one, parents stays empty and
			// the delete and mapping steps receive an empty array.
			if( selectList.length > 0) {
				parents = resourceManager.findParentResource(resourceDAO, selectList);
				// selectList is replaced by the child lookup result, so an originally selected id
				// is kept only if findChildResource returns it.
				selectList = resourceManager.findChildResource(resourceDAO, selectList);	
			}
				//Deduplication input Resource
				ArrayList<String> dupFilterList = new ArrayList<String>();
				// Children are added first, then parents, and first-seen order is kept; for
				// example, children [A,B] and parents [B,C] give [A,B,C]. contains scans the list
				// each time, so the merge grows quadratically with list size.
				for(String m : selectList){
					if(dupFilterList.contains(m)){
						
					} else {
						dupFilterList.add(m);
					}					
				}
				for(String m : parents){
					if(dupFilterList.contains(m)){
						
					} else {
						dupFilterList.add(m);
					}					
				}				
				
				selectList  = dupFilterList.toArray(
						new String[dupFilterList.size()]
				);			
				
						
				if(selectPgmList != null && selectPgmList.length > 0) {
					resourceManager.updateSelectedResourceAtImpactInstance(resourceDAO, inHash, selectPgmList);
				}
				// Both calls share the DAO transaction, so a failure in the mapping step also
				// undoes this delete through the rollback in the catch block.
				resourceManager.deleteSelectedResourceAtImpactInstance(resourceDAO, inHash, selectList);
				resourceManager.mappingSelectedResourceToImpactInstance(resourceDAO, inHash, selectList);			
			onEndBeforeCommit(resourceDAO.getDBAssistant(), selectList, (String)inHash.get("STEP_TYPE"));
			resourceDAO.commit();
			onEndAfterCommit(selectList);
		}catch (Exception e) {
			DBHelper.rollback(resourceDAO);
			throw e;
		}finally{
			DBHelper.release(resourceDAO);
		}			
	}

	protected void onEndBeforeCommit(DBAssistant dbAssistant, String[] checkInResIds ,String stepType) throws Exception {
	};
	
	protected void onEndAfterCommit(String[] resIds)  {	};

	@Override
	protected boolean checkAccess(AuthHelper helper) throws Exception {
		return helper.isAccessable("IMPACT_LIST_SELECT");
	}
}
