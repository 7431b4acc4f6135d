/*
 * Rolls deployed files back: rows marked IS_NEW "Y" are deleted, and all other rows are copied
 * back through a rollback-specific ICopy class. The input is split into two result sets so every
 * copy finishes before any delete starts. SrcCopyRun's row handling is reused, with only the class
 * lookup, the delete flag and the event origin changed.
 */
package com.ellenix.cf.rt.run.item;

import com.ellenix.cf.rt.deploy.DeployHistoryDAO;
import com.ellenix.cf.rt.deploy.DeployManager;
import com.ellenix.cf.rt.deploy.backup.BackUpManager;
import com.ellenix.cf.rt.resources.ResourceManager;
import com.ellenix.cf.rt.run.copy.SrcRollback;
import com.ellenix.cf.util.CodeServiceUtil;
import com.ellenix.cf.util.DBHelper;

import java.util.HashMap;
import java.util.Map;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.Logger;

public class SrcRollbackRun extends SrcCopyRun {
    public final static String RCS_ID = "$Id: $";

    public SrcRollbackRun(Logger logger, DeployManager deployManager, BackUpManager backupManager,
                          ResourceManager resourceMgr, DeployHistoryDAO historyDAO, HashMap inHash) {
        super(logger,deployManager, backupManager, resourceMgr, historyDAO, inHash);
        // Marks the run as FROM_ROLLBACK; the value reaches every ICopy through init.
        setEventFrom(FROM_ROLLBACK);
    }

    @Override
    protected String getCopyClass(String machineType) {
        // Rollback은 기본으로 SrcRollback을 사용..
        return CodeServiceUtil.findCode("CLASS_COPY", "ROLLBACK_SRC_CLASS_"+machineType, SrcRollback.class.getName());
    }

    @Override
    public void run(CacheResultSet copyFileList) throws Exception {
        // 0. copyFileList 두개로 쪼갬..
        // 1. copy 먼저, delete 나중... 섞지 않게 한다.
        CacheResultSet crsCopyList = DBHelper.copyOnlyFieldName(copyFileList);
        CacheResultSet crsDeleteList = DBHelper.copyOnlyFieldName(copyFileList);

        // copyFileList is read from its current position without a reset, and each row goes to the
        // list that its IS_NEW value selects.
        while (copyFileList.next()) {
            if ("Y".equals(copyFileList.getObject("IS_NEW"))) {
                crsDeleteList.addRow(copyFileList.getObjectArr());
            } else {
                crsCopyList.addRow(copyFileList.getObjectArr());
            }
        }

        // Both lists are reset before use, and an empty list is skipped, so neither phase logs a
        // start line for no rows.
        crsCopyList.initRow();
        crsDeleteList.initRow();

        if (crsCopyList.getRowCount() > 0) super.run(crsCopyList);
        if (crsDeleteList.getRowCount() > 0) super.runDeleteForNew(crsDeleteList);
    }

    @Override
    protected boolean isDeleteTarget(Map info) throws Exception {
        // Rollback deletes follow REMOVE_FILE_ROLLBACK instead of DISCARD_REMOVE_YN.
        if (super.isCopyTarget(info) && "Y".equals((String)info.get("REMOVE_FILE_ROLLBACK"))) return true;
        return false;
    }
}
