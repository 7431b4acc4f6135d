/*
 * Checks in a batch of resources for an instance. process builds one ResourceBean per RES_LIST
 * entry, taking the resource id, file bytes and collection id from the entry and the instance and
 * user from the request. It passes all beans to ResourceRunner.checkIn in one call and returns
 * them, converted to maps by the runner, as the payload. Any exception fails the whole request
 * with a front-end message.
 */
package com.ellenix.cf.plugin.interfaces.resources;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.resources.run.ResourceBean;
import com.ellenix.cf.rt.resources.run.ResourceRunner;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ICFConstants;

import java.util.HashMap;
import java.util.List;

import jspeed.base.util.StringHelper;

public class CheckInCommand extends AbstractBaseCommand{
    public final static String RCS_ID="$Id: CheckInCommand.java,v 1.13 2018/08/01 00:02:28 builder Exp $";
    private static final long serialVersionUID = 1987366273279706663L;
    byte[] source=null;
    
    public void process() {
        try{
            
            getTransferObject();
            ResourceManager resourceManager = new ResourceManager();
            new HashMap();
            HashMap HashCheckOut = null;
            
            // Controller에서 넘어온 데이타 확인
            String userId = (String) getValue("USER_ID");
            String checkInComment = (String) getValue("CHECKIN_COMMENT");
            String instId = (String) getValue("INST_ID");
            List resourceList = (List) getValue("RES_LIST");
            String locale = StringHelper.evl(getValue("LANG_TYPE"),ICFConstants.LOCALE);
            
            // RES_LIST is required. An empty list yields an empty bean array, which is still
            // passed to checkIn.
            ResourceBean[] beans = new ResourceBean[resourceList.size()];
            
            for(int i=0; i<beans.length; i++){
                HashMap resMap = (HashMap)resourceList.get(i);
                ResourceBean bean = new ResourceBean();
                bean.setResId((String)resMap.get("RES_ID"));
                byte[] source =(byte[])resMap.get("FILE_SOURCE");
                bean.setSource(source);
                bean.setInstId(instId);
                // A comment on the entry itself takes priority. When StringHelper.isNull reports
                // it empty, the request-level CHECKIN_COMMENT is used instead.
                if(StringHelper.isNull((String)resMap.get("CHECKIN_COMMENT"))){
                    bean.setChangeComment(checkInComment);
                }else{
                    bean.setChangeComment((String)resMap.get("CHECKIN_COMMENT"));
                }
                bean.setCollectId((String)resMap.get("COLLECT_ID"));
                bean.setUserId(userId);
                // Every bean here is marked merged with Y, whereas the add command marks its new
                // beans locked.
                bean.setIsMerged("Y");
                beans[i] = bean;
            }
            
            String taskId = null;
            ResourceRunner runner = ResourceRunner.getInstance();
            runner.checkIn(instId,taskId,userId,locale,beans);
            
            // The beans are converted only after checkIn, so any state checkIn set on them is part
            // of the result.
            HashMap[] retHash = runner.toHashMap(beans);
            
            setResult(true,"Sucess",retHash);
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            setResult(false,ExceptionHandler.getErrorMessage4Front(e, ""),null);
        }
    }
    
    
    /**
     * This field is separate from the check-in itself: process reads file bytes from each entry's
     * FILE_SOURCE, not from here.
     */
    public void setFileSource(byte[] source_file) {
        source=source_file;
    }
    
    
    public byte[] getFileSource() {
        return source;
    }
}
