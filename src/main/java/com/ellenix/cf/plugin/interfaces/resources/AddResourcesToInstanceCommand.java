/*
 * Registers a batch of client-side resources on an instance, splitting them into resources already
 * known and new ones. process walks RES_LIST and resolves each entry's resource id, either by a
 * project-path lookup when IS_CF_PRJ is N or by a deletion check on the given id. Entries with an
 * id go to the known lists. Entries without one become ResourceBeans through addNewResourceCheck.
 * An entry that throws is parked in an error list with its MESSAGE. Known ids are then mapped to
 * the instance in one mappingCR call and new beans are checked in, and every entry is returned in
 * one array: known first, new next, errors last.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.plugin.PluginManager;
import com.ellenix.cf.rt.resources.ResourceDAO;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;
import com.ellenix.express.server.helper.MessageHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class AddResourcesToInstanceCommand extends AbstractBaseCommand{
    public final static String RCS_ID="$Id: AddResourcesToInstanceCommand.java,v 1.11 2018/08/01 00:02:28 builder Exp $";
    private static final long serialVersionUID = -672766572277590989L;

    /**
     * 체크아웃
     */
    public void process() {
        CFCommonDAO dao = null;
        try{
            dao = new CFCommonDAO();
            String locale = StringHelper.evl(getValue("LANG_TYPE"),ICFConstants.LOCALE);
            // bizIds and the taskId below stay null and are handed to the runner as they are.
            String[] bizIds = null;  //BUG_ID==> 없음
            String userId = (String) getValue("USER_ID");
            String instId = (String) getValue("INST_ID");
            List resourceList = (List) getValue("RES_LIST");
            // RES_LIST is required: a missing list throws NullPointerException here, and the outer
            // catch turns that into a failure of the whole request.
            int size = resourceList.size();
            HashMap paramHash = null;
            ResourceRunner runner = ResourceRunner.getInstance();
            PluginManager pluginManager = PluginManager.getInstance();
            
            // The new-resource lists stay index-aligned. The result loop relies on
            // newResourceBeans[i] having been built from newResourceMaps[i] to copy each bean's
            // outcome back to the right map.
            ArrayList newResourceBeans = new ArrayList();
            ArrayList newResourceMaps = new ArrayList();
            ArrayList oldResourceResIds = new ArrayList();
            ArrayList oldResourceMaps = new ArrayList();
            ArrayList errosMaps = new ArrayList();
            
            for(int i=0; i<size; i++){
                // Errors are caught per entry so that one bad resource does not abort the batch.
                // The entry map itself carries the error text under MESSAGE.
                try{
                    paramHash = (HashMap)resourceList.get(i);
                    String resId = (String)paramHash.get("RES_ID");
                    
                    // When IS_CF_PRJ is N, the incoming RES_ID is replaced by the path lookup
                    // result, which can be null. For any other value, including none, RES_ID is
                    // kept and checkDeletedRes runs on it first.
                    if("N".equals(paramHash.get("IS_CF_PRJ"))){
                        resId = getResId(dao, paramHash);
                    }else{
                        pluginManager.checkDeletedRes(resId, paramHash.get("FILE_PATH"), locale);
                    }
                    
                    if(resId==null || "".equals(resId)){//CF에 없는 애들
                        ResourceBean bean = addNewResourceCheck(dao,instId,userId,paramHash,locale);
                        newResourceBeans.add(bean);
                        newResourceMaps.add(paramHash);
                    }else{//왕복
                        oldResourceResIds.add(resId);
                        oldResourceMaps.add(paramHash);
                    }
                }catch(Exception e){
                    paramHash.put("MESSAGE", e.getMessage());
                    errosMaps.add(paramHash);
                }
            }
            
            // This runs for every request, even when no known ids were found. An exception here
            // fails the whole request.
            pluginManager.checkResourceWhenResourceConfY(instId,oldResourceResIds,locale);
            String taskId = null;
            
            
            // The array is sized for every entry, since each entry lands in exactly one of the
            // three lists. index starts at -1 and is pre-incremented, so the first slot written is
            // 0. For example, 2 known, 1 new and 1 error fill slots 0-1, then 2, then 3.
            HashMap[] rstMap = new HashMap[oldResourceMaps.size()+newResourceMaps.size()+errosMaps.size()];
            int index= -1;
            
            //왕복
            if(oldResourceResIds.size()>0){
            	
                // The access check runs only when known resources exist, and before the mapping. A
                // refusal fails the whole request, including the new and error entries.
                pluginManager.checkAccess(userId, instId, locale);
                String[] resIds =  (String[])oldResourceResIds.toArray(new String[oldResourceResIds.size()]);
                
                runner.mappingCR(instId,taskId,userId,locale, "M", resIds, bizIds,null);
                
                for(int i=0; i<oldResourceMaps.size(); i++){
                    index++;
                    rstMap[index] = (HashMap)oldResourceMaps.get(i);
                }
            }
            
            
            //신규
            if(newResourceBeans.size()>0){
                ResourceBean[] beans = (ResourceBean[])(newResourceBeans.toArray(new ResourceBean[newResourceBeans.size()]));
                runner.checkIn(instId,taskId,userId,locale,beans);
                
                for(int i=0;i<beans.length;i++){
                    paramHash = (HashMap)newResourceMaps.get(i);
                    // An error code together with a message marks the entry failed through
                    // MESSAGE. A message with no error code is reported only as a WARNING.
                    if(beans[i].getErrCode()!=null && beans[i].getMessage()!=null){
                        paramHash.put("MESSAGE", beans[i].getMessage());
                    }else if(beans[i].getMessage()!=null){
                        paramHash.put("WARNING", beans[i].getMessage());
                    }
                    // When the bean carries a resource id after checkIn, its id, version ids and
                    // name are copied back to the entry. VUID and CHECK_SUM are taken from the
                    // bean's map form.
                    if(beans[i].getResId()!=null){
                        paramHash.put("NEW_RES_ID", beans[i].getResId());
                        paramHash.put("VERSION_ID", beans[i].getVersionId());
                        paramHash.put("DEV_VERSION_ID", beans[i].getDevVersionId());
                        paramHash.put("RES_NAME", beans[i].getResName());
                        HashMap resultMap = beans[i].toHashMap();
                        paramHash.put("VUID", resultMap.get("VUID"));
                        paramHash.put("CHECK_SUM", resultMap.get("CHECK_SUM"));
                    }
                    // FILE_SOURCE is removed only from new entries, so their file bytes are not
                    // echoed back. Known and error entries keep theirs.
                    paramHash.remove("FILE_SOURCE");
                    index++;
                    rstMap[index] = paramHash;
                }
            }
            
            //에러
            if(errosMaps.size()>0){
                for(int i=0; i<errosMaps.size(); i++){
                    index++;
                    rstMap[index] = (HashMap)errosMaps.get(i);
                }
            }
            
            setResult(true,"Sucess",rstMap);
            
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
        }finally{
            // The DAO opened at the start is closed on both the success and the failure path.
            dao.close();
        }
    }
    
    /**
     * Builds a ResourceDAO on the same database assistant as jdao and looks up the entry by its
     * project path fields. It returns the first row's SRC_ID, or null when nothing matches, which
     * sends the entry down the new-resource path.
     */
    protected String getResId(CFCommonDAO jdao,HashMap inHash)throws Exception{
        ResourceDAO dao = new ResourceDAO(jdao.getDBAssistant());
        CacheResultSet rs = dao.findByPrjPath(inHash);
        if(rs.next()){
            return rs.getString("SRC_ID");
        }
        
        return null;
    }
    
    /**
     * Builds a ResourceBean for a file that has no resource id yet. The collection id comes from
     * CollectIdUtil using FILE_PATH, PJT_NAME and the user. Without one, the entry fails with the
     * file name followed by message B154.
     */
    protected ResourceBean addNewResourceCheck(CFCommonDAO jdao,String instId,String userId,HashMap paramHash,String locale)throws Exception{
        CollectIdUtil util = new CollectIdUtil();
        String fileName = (String)paramHash.get("FILE_PATH");
        
        Object collectId = util.getCollectId(jdao,fileName,(String)paramHash.get("PJT_NAME"),userId);
        if(collectId==null){
            throw new Exception(fileName+": "+MessageHelper.getInstance().getMessage("B154", locale));
        }
        
        // Splits the relative path at its last slash. "src/a/B.java" gives resPath "/src/a/" (the
        // leading slash is added) and resName "B.java". With no slash, pos is -1, so resPath
        // becomes "/" and resName is the whole path.
        String temp = util.getRelativePath();
        int pos = temp.lastIndexOf("/");
        
        String resPath = temp.substring(0,pos+1);
        if(!resPath.startsWith("/")){
            resPath = "/"+resPath;
        }
        ResourceBean bean = new ResourceBean();
        bean.setCollectId(collectId.toString());
        
        bean.setResPath(resPath);
        bean.setResName(temp.substring(pos+1));
        // The original path equals resPath here. instId and userId must be numeric, since both
        // become BigDecimal.
        bean.setOrgResPath(resPath);
        bean.setInstId(new BigDecimal(instId));
        bean.setUserId(new BigDecimal(userId));
        byte[] source = (byte[])paramHash.get("FILE_SOURCE");
        
        bean.setSource(source);
        // Every new bean is marked locked with Y before check-in.
        bean.setIsLock("Y");
        
        return bean;
    }
}
