/*
 * Caches two permission lookup tables in a lazily built singleton and answers set lookups from
 * them. reload fills actInfo from the STEP_FUNC_MAP code list, keyed by step id string, and fills
 * prjInfo from AuthDAO.getPrjAuth, keyed by the BigDecimal in column 1; each key maps to a HashSet
 * of function names. The getters return the stored set, or null for an unknown key.
 * getAuthInfoByActId first resolves an activity's STEP_TYPE attribute through ProcessInstService
 * and then reads actInfo with it.
 */
package com.ellenix.cf.auth;

import com.ellenix.cf.util.CodeServiceUtil;
import com.itplus.wf.def.act.WfactModel;
import com.itplus.wf.inst.ProcessInstService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.util.StringHelper;

public class ProjectAuthHandler
{
    private static ProjectAuthHandler m_singleton = null;

    HashMap prjInfo;

    HashMap actInfo;


    private ProjectAuthHandler() throws Exception {
        reload();
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two racing callers from each running the constructor and its reload.
     */
    public static ProjectAuthHandler getInstance() throws Exception {
        if (m_singleton == null)
        {
            synchronized (ProjectAuthHandler.class)
            {
                if (m_singleton == null)
                {
                    m_singleton = new ProjectAuthHandler();
                }
            }
        }

        return m_singleton;
    }

    public void reload() throws Exception {
        actInfo = new HashMap();

        HashMap[] maps = CodeServiceUtil.findCodeList("STEP_FUNC_MAP");

        if (maps != null && maps.length > 0)
        {
            actInfo = new HashMap();

            for (int i=0;i<maps.length;i++)
            {
                String code = (String) maps[i].get("CODE");
                String codeVal = (String) maps[i].get("CODE_VALUE");

                if (codeVal != null)
                {
                    // Each comma-separated entry becomes a key; for CODE F1 with CODE_VALUE S1,S2
                    // the map gains S1 to {F1} and S2 to {F1}, and a step listed under several
                    // codes collects all of them.
                    String[] steps = StringHelper.split(codeVal,',',true);

                    for (int j=0;j<steps.length;j++)
                    {
                        addData(actInfo, steps[j], code);
                    }
                }
            }
        }

        AuthDAO dao = new AuthDAO();

        try
        {
            prjInfo = new HashMap();

            CacheResultSet authRs = dao.getPrjAuth();

            // Rows sharing a column 1 value merge into one set, and repeated column 2 values
            // collapse because a set ignores duplicates.
            addData(authRs, prjInfo);
        }
        finally
        {
            dao.close();
        }
    }

    private void addData(CacheResultSet authRs, HashMap authInfo) throws Exception {
        while (authRs.next())
        {
            HashSet info = (HashSet) authInfo.get(authRs.getBigDecimal(1));

            if (info == null)
            {
                info = new HashSet();
                authInfo.put(authRs.getBigDecimal(1), info);
            }
            info.add(authRs.getString(2));
        }
    }

    private void addData(HashMap authInfo, String stepId, String funName) throws Exception {
        HashSet info = (HashSet) authInfo.get(stepId);

        if (info == null)
        {
            info = new HashSet();
            authInfo.put(stepId, info);
        }
        info.add(funName);
    }

    public HashSet getAuthInfoByInstId(BigDecimal instId)
    {
        return (HashSet)prjInfo.get(instId);
    }

    public HashSet getAuthInfoByStepType(String actId)
    {
        return (HashSet) actInfo.get(actId);
    }

    public HashSet getAuthInfoByActId(BigDecimal actId) throws Exception
    {
        WfactModel actModel = ProcessInstService.getInstance().getActivity(actId.intValue());

        return (HashSet) actInfo.get(actModel.getAttribute("STEP_TYPE"));
    }
}
