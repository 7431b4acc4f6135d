/*
 * Adds a server step to checkout: copyToServer walks the location rows that onBeforeCheckOut
 * loaded into rs and acts on each row's EXPORT_TYPE. It copies the checked-out version to the
 * server for 'B', deletes the remote file for 'D' and does nothing for 'L'. This runs before the
 * base onAfterCheckOut steps and inside the same checkout call.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.file.FileTransfer;
import com.ellenix.cf.rt.run.item.SrcCopyRun;
import com.ellenix.cf.util.PathHelper;

import java.math.BigDecimal;
import java.util.HashMap;

import jspeed.base.util.StringHelper;

/**
 * 목적 : 체크아웃 후 서버카피까지 하는 부분
 */
public class CheckOutToServerRun extends CheckOutRun {
  public static final String RCS_ID = "$Id: CheckOutRun.java,v 1.30 2018/01/23 08:16:19 devuser Exp $";

  /**
   * When false, 'B' rows are skipped while 'D' rows are still deleted.
   */
  private boolean afterServerCopy = true;
  
  public void setAfterServerCopy(boolean serverCopy) {
    afterServerCopy = serverCopy;
  }

  public boolean getAfterServerCopy() {
    return afterServerCopy;
  }
  
  public CheckOutToServerRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
    super(instId, taskId, userId, locale);
  }

  protected void copyToServer(HashMap checkOutList) throws Exception {
    // SOURCE 에 해당한는 대상 COPY 하기
    SrcCopyRun copyRun = new SrcCopyRun(getLogger(), null, null, resourceMgr, historyDAONoTransaction, inHash);
    copyRun.setEventFrom(SrcCopyRun.FROM_CHECKOUT);

    // rs is shared with executeScript, which also walks it, so it is rewound first.
    rs.initRow();
    while (rs.next()) {

      HashMap deployHashMap = (HashMap) rs.getMap();

      String exportType = StringHelper.evl(deployHashMap.get("EXPORT_TYPE"), "");

      // Any other export type, including a missing one turned into "" by evl, aborts the whole
      // checkout.
      if (!"B".equals(exportType) && !"L".equals(exportType) && !"D".equals(exportType)) {
        throw new Exception("Can't find resource's export type : [" + deployHashMap.get("RES_ID") + "]" + deployHashMap.get("RES_PATH") + deployHashMap.get("RES_NAME"));
      }
      if ("B".equals(exportType)) {      
        HashMap tempMap = (HashMap) checkOutList.get(deployHashMap.get("RES_ID").toString());
        deployHashMap.put("VERSION_ID", tempMap.get("VERSION_ID"));
        deployHashMap.put("DEV_VERSION_ID", tempMap.get("DEV_VERSION_ID"));
        
        //서버카피가 설정되어 있을때만 서버카피한다
        if(getAfterServerCopy()) {
          copyToServer(copyRun, deployHashMap);
        }
      } else if ("D".equals(exportType)) {
        deleteFile(deployHashMap);
      }
    }
  }

  protected void copyToServer(SrcCopyRun copyRun, HashMap deployHashMap) throws Exception {
      if (!copyRun.copyOnly(deployHashMap)) {
        throw new Exception(copyRun.getErrMsg());
      }
  }
  
  /**
   * Builds TARGET_FILE from the row through PathHelper and removes FILE_SOURCE before passing the
   * row to FileTransfer; copyToServer ignores the returned flag.
   */
  protected boolean deleteFile(HashMap deployHashMap) throws Exception {
    String targetPath = PathHelper.getRemoteFilePath(deployHashMap);
    deployHashMap.put("TARGET_FILE", targetPath);
    deployHashMap.remove("FILE_SOURCE");
    return FileTransfer.getInstance().deleteFile(inHash, deployHashMap);
  }
  
  @Override
  protected void onAfterCheckOut(HashMap checkOutList) throws Exception {
    // The server copy runs first, so a failed copy stops the checkout before the test copy,
    // after-scripts and locks.
    copyToServer(checkOutList);
    super.onAfterCheckOut(checkOutList);
  }

  @Override
  protected void onBeforeCheckOut() throws Exception {
    super.onBeforeCheckOut();
  }
}
