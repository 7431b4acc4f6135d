/*
 * Checks whether source files may pass, based on their quality-check counts. It checks one
 * resource at a time against uploaded self-check results (validSelfOne), or a whole self-check
 * list or on-demand result set, where the first failing file is reported (validSelfAll,
 * validOnDemandAll). The constructor copies the caller's map, adds CR_ID and takes LANG_CD as the
 * message locale. validSelfOne calls init lazily, and caches each collect's options by collect id.
 * Levels 6 down to 3 widen which counts must be zero: 6 checks only the first, 5 the first two, 4
 * three and 3 all four.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.interfaces.cp.SourceQualityMgr;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.web.CFAppInit;
import com.ellenix.express.server.util.MessageBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SourceQualityChecker {

	public static final String RCS_ID = "$Id: SourceQualityChecker.java,v 1.4 2018/03/27 06:31:30 devuser Exp $";

	/**
	 * Copy of the caller's parameters, also used as query input; validSelfOne writes COLLECT_ID
	 * into it and validOnDemandAll may add PKG_CODE, so values persist across calls.
	 */
	HashMap inHash = null;
	/**
	 * Stays null until init runs, so validSelfOne uses it as the "already loaded" flag.
	 */
	HashMap keyMap = null;
	/**
	 * Collect options keyed by collect id, so each collect's options are queried at most once per
	 * checker instance.
	 */
	HashMap collectOptionMap = new HashMap();
	String locale = null;
	/**
	 * File suffixes subject to checking; empty until init replaces it.
	 */
	ArrayList<String> srcQualityLang = new ArrayList<String>();
	

	/**
	 * clone is a shallow copy, so the puts below do not reach the caller's map; String.valueOf
	 * turns a missing INST_ID into the text "null".
	 */
	public SourceQualityChecker(HashMap _inHash) {
		this.inHash = (HashMap) _inHash.clone(); 
		this.inHash.put("CR_ID", String.valueOf(_inHash.get("INST_ID")));
		
		this.locale = (String)inHash.get("LANG_CD");
	}
	
	/**
	 * Indexes self-check upload rows by CHECK_SUM + "_" + SNAME, e.g. "ab12" and "Foo.java" give
	 * "ab12_Foo.java"; a later row with the same key replaces an earlier one. Failures are
	 * rethrown unchanged.
	 */
	public void init() throws Exception {
		
		try {
			// self-check 업로드 결과를 CHECK_SUM_SNAME 키로 적재한다.
			List<HashMap> dataList = new SourceQualityMgr().findSourceSelfQualityLoadListByInstIdNUserId(inHash);
			
			keyMap = new HashMap();
			for(HashMap m : dataList) {
				keyMap.put(m.get("CHECK_SUM") + "_" + m.get("SNAME"), m);		
			}
			
			srcQualityLang = CodeServiceUtil.findCodeValueList("SRC_QUALITY_LANG");
			
			
		} catch (Exception e) {			
			throw e;
		}
		
	}
	
	/**
	 * Returns true when the resource may pass, or false after setting the bean's message to its
	 * full path plus localized text. Uploads are matched by checksum and resource name only, not
	 * by path.
	 */
	public boolean validSelfOne(ResourceBean bean) throws Exception {
		
		if(keyMap == null) this.init();	
		
		HashMap collectOption = null;
		if(collectOptionMap.get(bean.getCollectId()) == null) {
			inHash.put("COLLECT_ID", bean.getCollectId());
			// The repository lookup sees COLLECT_ID just placed into inHash.
			collectOption = DBHelper.cacheResultSet2HashMap( CFAppInit.getRepositoryManager().findObj(inHash) );
			collectOptionMap.put(bean.getCollectId(), collectOption);
		} else {
			collectOption = (HashMap)collectOptionMap.get(bean.getCollectId());
		}
				
		
		if("Y".equals((String)collectOption.get("CHK_SELFQTY")) == false) return true; // CHK_SELFQTY 체크하지 않기로 한 collect config
		
		String resFullPath = bean.getResPath() + bean.getResName();		
		
		// The suffix test runs on path + name; the loop exits early only on failure, so a file
		// matching no suffix passes.
		for(String ext : srcQualityLang) {
			if(resFullPath.endsWith(ext)) {
			
				String key = bean.getCheckSum()+"_"+bean.getResName();
				
				HashMap selfCheckUploadData = null;
				if(this.keyMap.get(key) != null ) selfCheckUploadData = (HashMap)this.keyMap.get(key);
				// Without SRC_QUALITY_LVL in the collect options no check applies and the file
				// passes.
				if(collectOption.get("SRC_QUALITY_LVL") != null) {
					int qLvl = Integer.parseInt(collectOption.get("SRC_QUALITY_LVL").toString());
					
					// With no upload, level 6 and levels 2 to 5 fail with different messages;
					// level 1 or lower falls through with all counts 0, which passes.
					if( selfCheckUploadData == null) {
						
						// 아직 self-check 결과가 업로드되지 않음
						if(qLvl==6) {
							bean.setMessage(resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, ""));
							return false;
						} else if(qLvl>1) {
							bean.setMessage(resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.exist", locale, ""));
							return false;
						}
						
					}
					
					int n1 = 0;
					int n2 = 0;
					int n3 = 0;
					int n4 = 0;
					
					// A missing or non-numeric count is left at 0, so it counts as no violations.
					try{ n1 = (selfCheckUploadData == null ? 0 : Integer.parseInt(selfCheckUploadData.get("NECESSARY").toString())); } catch(Exception e) {}
					try{ n2 = (selfCheckUploadData == null ? 0 : Integer.parseInt(selfCheckUploadData.get("RECOMMAND1").toString())); } catch(Exception e) {}
					try{ n3 = (selfCheckUploadData == null ? 0 : Integer.parseInt(selfCheckUploadData.get("RECOMMAND2").toString())); } catch(Exception e) {}
					try{ n4 = (selfCheckUploadData == null ? 0 : Integer.parseInt(selfCheckUploadData.get("RECOMMAND3").toString())); } catch(Exception e) {}
									
					
					// Levels are cumulative: at level 4 with NECESSARY 0, RECOMMAND1 0 and
					// RECOMMAND2 2, the sum is 2 and the file fails; the same counts at level 5
					// sum only n1+n2 = 0 and pass. Levels 2 and 1 never fail here.
					if( qLvl==6 && n1>0) {						
						bean.setMessage(resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, ""));
						return false;
					}
					
					
					if(  qLvl==5 && (n1+n2)>0) {
						bean.setMessage(resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary2.pass", locale, ""));
						return false;
					}
					
					if(  qLvl==4 && (n1+n2+n3)>0) {
						bean.setMessage(resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary3.pass", locale, ""));
						return false;
					}
					
					
					if(  qLvl==3 && (n1+n2+n3+n4)>0) {
						bean.setMessage(resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary4.pass", locale, ""));
						return false;
					}
				
				}
			}
		}
		
		
		
		return true;
	}
	
	/**
	 * Merges upload rows into the self-check list and returns the first failure message, or null
	 * if none. Its keyMap and srcQualityLang are locals shadowing the fields, so it neither needs
	 * nor changes init's state.
	 */
	public String validSelfAll() throws Exception {
		
		try {
			
			SourceQualityMgr sqm = new SourceQualityMgr();
			
			List<HashMap> dataList = sqm.findSourceSelfQualityLoadListByInstIdNUserId(inHash);
			
			HashMap keyMap = new HashMap();
			for(HashMap m : dataList) {
				keyMap.put(m.get("CHECK_SUM") + "_" + m.get("SNAME"), m);		
			}
			
			List<HashMap> qualityCheckList = sqm.findSourceSelfQualityCheckList(inHash);
			for(HashMap m : qualityCheckList) {
				String key = m.get("CHECK_SUM") + "_" + m.get("SNAME");
				// putAll lets upload values overwrite same-named fields of the check row.
				if(keyMap.get(key) != null) m.putAll( (HashMap)keyMap.get(key) );
			}
			
			
			
			ArrayList<String> srcQualityLang = CodeServiceUtil.findCodeValueList("SRC_QUALITY_LANG");
			
			ArrayList errorFileList = new ArrayList();			
			for(HashMap m : qualityCheckList) {
				String resFullPath = (String)m.get("SPATH")+m.get("SNAME");
				
					
				for(String ext : srcQualityLang) {
					if(resFullPath.endsWith(ext)) {
						
						
						// A NECESSARY value of "-" fails at any level; a row without NECESSARY
						// throws NullPointerException here, which is rethrown.
						if("-".equals(m.get("NECESSARY").toString())) {
							return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, "");
						} else if(m.get("SRC_QUALITY_LVL") != null) {
						
							// The level comes from the row itself, not from collect options as in
							// validSelfOne.
							int qLvl = Integer.parseInt(m.get("SRC_QUALITY_LVL").toString());
							
							if( qLvl==6 && "-".equals(m.get("NECESSARY").toString())) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, "");
							}
							
							int n1 = 0;
							int n2 = 0;
							int n3 = 0;
							int n4 = 0;
							
							try{ n1 = Integer.parseInt(m.get("NECESSARY").toString()); } catch(Exception e) {}
							try{ n2 = Integer.parseInt(m.get("RECOMMAND1").toString()); } catch(Exception e) {}
							try{ n3 = Integer.parseInt(m.get("RECOMMAND2").toString()); } catch(Exception e) {}
							try{ n4 = Integer.parseInt(m.get("RECOMMAND3").toString()); } catch(Exception e) {}
						
							if( qLvl==6 && n1>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, "");
							}
													
							if(  qLvl==5 && (n1+n2)>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary2.pass", locale, "");
							}
							
							if(  qLvl==4 && (n1+n2+n3)>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary3.pass", locale, "");
							}
														
							if(  qLvl==3 && (n1+n2+n3+n4)>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary4.pass", locale, "");
							}
							
						}
					}
				}
			} 
			// Null means every checked file passed.
			return null;
		} catch (Exception e) {
			throw e;
		}
	}
	
	


	/**
	 * Checks the user's on-demand results; rows carry RES_FULL_PATH, CNT and NECESSARY1 to
	 * NECESSARY4 in place of NECESSARY/RECOMMAND counts.
	 */
	public String validOnDemandAll() throws Exception {
		try {
			
			// Defaults PKG_CODE to "CM"; the value stays in inHash for later calls.
			if(inHash.containsKey("PKG_CODE") == false) inHash.put("PKG_CODE", "CM");
			
			List<HashMap> rs = new SourceQualityMgr().chkSourceQualityByUserId(inHash);
			
			ArrayList errorFileList = new ArrayList();
			
			ArrayList<String> srcQualityLang = CodeServiceUtil.findCodeValueList("SRC_QUALITY_LANG");
			
			for(HashMap m : rs) {
				String resFullPath = (String)m.get("RES_FULL_PATH");
					
				for(String ext: srcQualityLang) {
					if(resFullPath.endsWith(ext)) {											
						// A null CNT is treated as having no on-demand result and fails at any
						// level.
						if(m.get("CNT") == null) return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, "");
						else if(m.get("SRC_QUALITY_LVL") != null) {
							int qLvl = Integer.parseInt(m.get("SRC_QUALITY_LVL").toString());
													
							int n1 = 0;
							int n2 = 0;
							int n3 = 0;
							int n4 = 0;
							
							try{ n1 = Integer.parseInt(m.get("NECESSARY1").toString()); } catch(Exception e) {}
							try{ n2 = Integer.parseInt(m.get("NECESSARY2").toString()); } catch(Exception e) {}
							try{ n3 = Integer.parseInt(m.get("NECESSARY3").toString()); } catch(Exception e) {}
							try{ n4 = Integer.parseInt(m.get("NECESSARY4").toString()); } catch(Exception e) {}
						
							if( qLvl==6 && n1>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary.pass", locale, "");
							}
													
							if(  qLvl==5 && (n1+n2)>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary2.pass", locale, "");
							}
							
							if(  qLvl==4 && (n1+n2+n3)>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary3.pass", locale, "");
							}
														
							if(  qLvl==3 && (n1+n2+n3+n4)>0) {
								return resFullPath + MessageBundle.getInstance().getMessage("defaultValid.messsage.necessary4.pass", locale, "");
							}														
						}						
					}
				}
			}
			return null;
		} catch (Exception e) {			
			throw e;
		}
	}
	
	/**
	 * Does nothing; the checker holds only in-memory maps.
	 */
	public void release() {
		
	}	
	
	
	
}
