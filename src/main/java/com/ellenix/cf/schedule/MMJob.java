/*
 * Quartz job that wraps one schedule run. It takes the ScheduleModel from the job data map and has
 * the DAO refuse to start if the same schedule is already running. Otherwise it records the start,
 * runs the model's job node and records the finish. The fields tie the calls together: startJob
 * sets startDate, which finishJob logs, and execute sets runner, which interrupt targets. As a
 * StatefulJob it is not run concurrently for the same job detail.
 */
package com.ellenix.cf.schedule;

import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.express.server.helper.MessageHelper;

import java.util.HashMap;
import java.util.Map;

import jspeed.base.util.DateHelper;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.quartz.UnableToInterruptJobException;

public class MMJob implements StatefulJob,InterruptableJob {

    public static final String RCS_ID = "$Id: $";

    IMMJobNode runner;
    String startDate;
    String trgTpCd;

    /**
     * Any failure goes to ExceptionHandler and is rethrown as a JobExecutionException carrying
     * only the message.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {

        try {
            Map info = context.getJobDetail().getJobDataMap();
            execute(info);
        }catch(Exception e){
            ExceptionHandler.handleException(e);
            throw new JobExecutionException(e.getMessage());
        }
    }

    /**
     * When the DAO reports the schedule already running, it throws message B220 in langType. The
     * DAO is closed either way.
     */
    public void startJob(ScheduleModel model, String langType) throws Exception {
        IScheduleDAO sDao = MMScheduleUtil.getDAO();

        try{
            startDate = DateHelper.currentTime("yyyyMMddHHmmss");

            if(sDao.isRunning(model.getSchdid(), model.getTrgtype(), model.getTrgid())){
                throw new Exception(
                    MessageHelper.getInstance().getMessage("B220",langType));
            }

            HashMap param = new HashMap();
            param.put("TRG_TP_CD", model.getTrgtype());
            param.put("TRG_ID", model.getTrgid());
            param.put("START_DT", startDate);
            param.put("SCHD_ID", model.getSchdid());

            sDao.startJob(param);

        }finally{
            sDao.close();
        }
    }

    private void finishJob(long count, ScheduleModel model,Exception e) throws Exception {
        IScheduleDAO sDao = MMScheduleUtil.getDAO();
        try{
            sDao.finishJob(count, model.getTrgtype(), model.getTrgid(), startDate, e);
        }finally{
            sDao.close();
        }
    }

    /**
     * startJob sits outside the try, so a refused start throws without a finish record. A failed
     * run records -1 with the error and is rethrown.
     */
    public void execute(Map info) throws Exception {
        ScheduleModel model = (ScheduleModel)info.get(MMScheduleUtil.MMSCHEDULE_MODEL_KEY);

        startJob(model, (String)info.get("SESS_LANG_TYPE"));
        try{
              runner = model.getJobNode();
              model.setLaststartdt(startDate);
              trgTpCd = model.getTrgtype();
              runner.run(model);
              finishJob(runner.getCheckCount(),model,null);
        } catch(Exception e){
              finishJob(-1,model,e);
              throw e;
        }

    }

    /**
     * Delegates to the node assigned in execute.
     */
    public void interrupt() throws  UnableToInterruptJobException{

       runner.interrupt();
    }

}
