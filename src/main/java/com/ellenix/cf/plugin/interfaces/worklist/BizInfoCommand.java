/*
 * Runs two queries, each given the request's transfer object as parameters. The first reads
 * business info and writes its BIZ_ID back into the request values. The second reads a collect
 * list. Both results go back under BIZ_INFO and COLLECT_INFO. Any exception becomes a failed
 * result. File source is not stored: the setter does nothing and the getter returns null.
 */
package com.ellenix.cf.plugin.interfaces.worklist;

import com.ellenix.cf.daemon.cmd.AbstractBaseCommand;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jspeed.base.jdbc.CacheResultSet;

public class BizInfoCommand extends AbstractBaseCommand {
    private static final long serialVersionUID = 9103839683128228530L;
    public static final String RCS_ID = "$Id: $";

    @SuppressWarnings("unchecked")
    @Override
    public void process() {
        try {
            String key = "com.ellenix.cfclient.user.biz.bizdao.findByInstId";
            
            HashMap bizMap = new HashMap();
            CacheResultSet rs = DBHelper.findObjs(key, getTransferObject());
            // Only the first row is used; with no rows bizMap stays empty, so BIZ_INFO is an empty
            // map and BIZ_ID is set to null.
            if (rs.next()) {
                bizMap = (HashMap) rs.getMap();
            }
            
            // Set before the second query so the value is in place if that query reads it from the
            // transfer object.
            setValue("BIZ_ID", bizMap.get("BIZ_ID"));
            
            key = "cf.biz.getCollectListWithServerType";
            CacheResultSet rs1 = DBHelper.findObjs(key, getTransferObject());
            List list = new ArrayList();
            // Every row of the second query is copied into the list; no rows gives an empty
            // COLLECT_INFO list.
            while (rs1.next()) {
                list.add((HashMap) rs1.getMap());
            }
            
            HashMap resultMap = new HashMap();
            resultMap.put("BIZ_INFO", bizMap);
            resultMap.put("COLLECT_INFO", list);
            setResult(true, "Success", resultMap);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            setResult(false, ExceptionHandler.getErrorMessage4Front(e, ""), null);
        }
    }

    @Override
    public void setFileSource(byte[] source_file) {
    }

    @Override
    public byte[] getFileSource() {
        return null;
    }
}
