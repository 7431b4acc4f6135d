/*
 * Checks out caller-chosen versions and pushes them to servers without calling the adaptors'
 * checkOut. For each ResourceBean it reads the resource's last-version metadata through its
 * adaptor and adds the bean's VERSION_ID and DEV_VERSION_ID. Those maps serve as the checkout
 * results passed to the inherited onAfterCheckOut, which copies to servers and the test system,
 * runs scripts and records locks. The lock and change-reason checks of CheckOutRun are not made on
 * this path.
 */
package com.ellenix.cf.rt.resources.run;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.rt.resources.IResourceAdaptor;
import com.ellenix.cf.rt.resources.adaptor.AdaptorFactory;
import com.ellenix.cf.util.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;

/**
 * 목적 : 체크아웃, 카피까지 하는 부분
 */
public class CheckOutVersionToServerRun extends CheckOutToServerRun {
  public static final String RCS_ID = "$Id: $";

  public CheckOutVersionToServerRun(BigDecimal instId, BigDecimal taskId, BigDecimal userId, String locale) throws Exception {
    super(instId, taskId, userId, locale);
  }

  /**
   * Uses its own CFCommonDAO without begin or commit and closes it in every case. resIds must be
   * filled before onBeforeCheckOut, because that hook reads them to load rs.
   */
  public HashMap[] run(ResourceBean[] resourceBeans) throws Exception {
    CacheResultSet crset = null;
    try {
      commonDAO = new CFCommonDAO();

      ArrayList checkOutList = new ArrayList();

      int checkOutSize = resourceBeans.length;
      resIds = new String[checkOutSize];
      for (int i = 0; i < checkOutSize; i++) {
        resIds[i] = resourceBeans[i].getResId();
      }
      // adaptors[i] is paired with resourceBeans[i] in the loop below.
      IResourceAdaptor[] adaptors = AdaptorFactory.getInstance().getAdaptors(commonDAO, resIds);
      onBeforeCheckOut();

      IResourceAdaptor adaptor;
      for (int i = 0; i < checkOutSize; i++) {
        inHash.put("RES_ID", resourceBeans[i].getResId());
        inHash.put("SRC_ID", resourceBeans[i].getResId());
        getLogger().println(4, loggerPreFix + "* CHECKOUT RESOURCE ID=" + resIds[i]);
        getLogger().println(4, loggerPreFix + "* CHECKOUT USER=" + userId);
        HashMap newHash = new HashMap();
        newHash.putAll(inHash);
        adaptor = adaptors[i];
        // Collection, path, name and related fields come from the last version, but the version
        // ids come from the bean, so a bean naming an older version is copied with that version.
        HashMap lastMap = adaptor.findLastVersion(commonDAO, null, 0, newHash);

        newHash.put("COLLECT_ID", lastMap.get("COLLECT_ID"));
        newHash.put("RES_PATH", lastMap.get("RES_PATH"));
        newHash.put("RES_NAME", lastMap.get("RES_NAME"));
        newHash.put("VERSION_ID", resourceBeans[i].getVersionId());
        newHash.put("DEV_VERSION_ID", resourceBeans[i].getDevVersionId());
        newHash.put("RELATE_RES_AUTO_LOCK", lastMap.get("RELATE_RES_AUTO_LOCK"));
        newHash.put("REP_CD1", lastMap.get("REP_CD1"));
        newHash.put("MESSAGE", lastMap.get("MESSAGE"));
        checkOutList.add(newHash);
      }

      HashMap resIdSet = new HashMap();
      for (HashMap map : (ArrayList<HashMap>) checkOutList) {
        resIdSet.put(map.get("RES_ID").toString(), map);
      }
      onAfterCheckOut(resIdSet);
      HashMap[] returnHashMap = new HashMap[checkOutList.size()];
      checkOutList.toArray(returnHashMap);

      getLogger().println(4, loggerPreFix + "* CHECKOUT END");
      getLogger().println(4, loggerPreFix + "********************************");
      return returnHashMap;
    } catch (Exception e) {
      ExceptionHandler.handleException(e);
      onError(e);
      getLogger().println(2, loggerPreFix + "* CHECKOUT IS TERMINATED BY FOLLOWING CAUSE=" + e.getMessage());
      getLogger().println(4, loggerPreFix + "********************************");
      throw e;
    } finally {
      if (crset != null) {
        try {
          crset.close();
        } catch (Exception e) {
        }
      }
      commonDAO.close();
    }
  }
}
