/*
 * Runs a group build-deploy by spreading its child deploys over a pool of worker threads. The
 * group is started first, then one child run is made per deploy entry along with up to ten
 * workers. Two passes then run over every entry: the before pass (merge, discard and source copy)
 * and the after pass (module and object steps). Each pass seeds one index per worker under the
 * object lock, and workers pull further indices through getNextRunsIndex. A shared cancel flag,
 * set by cancel or by a failing worker, stops the workers and skips the remaining child steps.
 */
package com.ellenix.cf.rt.run;

import com.ellenix.cf.rt.common.CFCommonDAO;
import com.ellenix.cf.util.DBHelper;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ParallelMultiBuildDeployRun extends MultiBuildDeployRun
{
    public static final String	RCS_ID	= "$Id: $";

    public ParallelMultiBuildDeployRun(BigDecimal groupId,BigDecimal userId,String sysType) throws Exception
    {
        super(groupId,userId,sysType);
    }

    /**
     * Order matters: every entry finishes the before pass before any after pass starts, because
     * the second executeChildParallel call begins only after the first has returned.
     */
    public void execute()
    {
        // 작업을 시작한다.
        try
        {
            
            // Always true here, so the sequential executeChild branch is not taken.
            boolean parallel = true;
            
            try
            {
                init();
                checkRunnable();
                startGroup();
            }
            catch(Exception e)
            {
                // When the group cannot start, the children's deploy status is reset before the
                // error reaches the handlers below.
                resetChildDeployStatus();
                throw e;
            }
            if(parallel)
            {
                initExecuteChild();
                executeChildParallel(true);
                executeChildParallel(false);
                // Interrupts the idle workers, which exit with status 2 and release their DAOs;
                // the apply steps below run on this thread.
                releaseThreadWorker();
            }
            else
            {
                executeChild();
            }
            initApply();
            startApplyChild();
            executeBeforeApplyScript();
            copyObjectForApplyChild();
            executeAfterApplyScript();
            executeChildAfterApply();
            success();
            onEndAfterCommit();
        }
        catch(OutOfMemoryError e)
        {
            // Wrapped in an Exception holding only the message, so errorHandle treats it like any
            // other failure.
            errorHandle(new Exception(e.getMessage()));
        }
        catch(IOException e)
        {
            errorHandle(e);
        }
        catch(Exception e)
        {
            errorHandle(e);
        }
        finally
        {
            close();
        }
    }

    /**
     * The cancel flag is set before the workers are interrupted, so a worker that wakes sees it
     * and exits with status 2. Synchronized, so the run's own end, which checks the flag under the
     * same lock, records its failure after the cancel's result.
     */
    public synchronized void cancel() 
    {
        setCancel();
        super.cancel();
        try
        {
            releaseThreadWorker();
        }
        catch(Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Upper bound on workers; initExecuteChild lowers it to the deploy count, and every loop over
     * the workers uses it as the array length.
     */
    private int 	MAX_PARALLEL_COUNT	= 10;
    private ParallelDeployWorker[] parallelDeployWorker = null;
    /**
     * Milliseconds a worker sleeps between checks for a new index, and after each finished entry.
     */
    private int 	ThreadSleepTime 	= 3000;
    /**
     * Read without locking by every worker and by each child step guard; nothing in this class
     * sets it back to false.
     */
    protected boolean 	isCanceled 					= false;

    synchronized void setCancel()
    {
        this.isCanceled = true;
    }
    
    /**
     * For example, 3 entries give 3 workers and 25 give 10, each started idle with index -1. With
     * no entries no worker is made, and both passes end at once because zero done workers equals
     * zero.
     */
    protected void initExecuteChild() throws Exception
    {
        runs = new RealBuildDeployRun[deployList.size()];
        for (int i=0; i<deployList.size(); i++)
        {
            HashMap inHash = (HashMap)deployList.get(i);
            runs[i] = (RealBuildDeployRun)RunClassFactory.getInstance().getBuildDeployRunBySysType(inHash.get("SYS_TYPE"));
        }
        MAX_PARALLEL_COUNT = MAX_PARALLEL_COUNT > deployList.size() ? deployList.size() : MAX_PARALLEL_COUNT;
        parallelDeployWorker = new ParallelDeployWorker[MAX_PARALLEL_COUNT];
        for (int i=0; i<MAX_PARALLEL_COUNT; i++)
        {
            parallelDeployWorker[i] = new ParallelDeployWorker();
            parallelDeployWorker[i].init();
            parallelDeployWorker[i].start();
        }
    }

    class ParallelDeployWorker extends Thread
    {
        /**
         * Each worker owns its DAO, whose DBAssistant the before pass hands to initMerge; it is
         * released when the thread ends.
         */
        private CFCommonDAO dao = null;

        /**
         * Index into deployList and runs; -1 means idle. After a failure it still holds the
         * failing entry, which threadErrCheck reads.
         */
        private int runnerIndex = -1;

        private boolean before = true;

        private int statusCd = 0; // 0 : 종료, 1 : 수행중,2 : 취소,3 : Error

        boolean isError()
        {
            return (statusCd == 3);
        }

        boolean isRunning()
        {
            return (statusCd == 1);
        }

        void init()	throws Exception
        {
            try
            {
                if (dao == null)
                {
                    dao = new CFCommonDAO();
                }
            }
            catch(Exception e)
            {
                throw e;
            }
        }

        /**
         * Called under the outer lock; marking the worker running here, before it wakes, keeps
         * isdAllThreadDone from seeing the pass as finished early.
         */
        void setCurrentData(boolean isBefore,int index)
        {
            before = isBefore;
            statusCd = 1;
            runnerIndex = index;
        }

        public void run()
        {
            try
            {

                // A finished pass leaves the thread alive and idle, so the after pass reuses the
                // same workers.
                while (true)
                {
                    // Checked once per cycle, so a canceled worker first finishes the entry it is
                    // working on.
                    if (isCanceled)
                    {
                        statusCd = 2;
                        break;
                    }
                    if (runnerIndex > -1)
                    {
                        if (before)
                        {
                            beforeExecuteChild(runnerIndex,dao);
                        }
                        else
                        {
                            afterExecuteChild(runnerIndex);
                        }
                        runnerIndex = getNextRunsIndex();
                        if(runnerIndex < 0)
                        {
                            // runnerIndex is now -1, so the worker idles until the next
                            // setCurrentData.
                            statusCd = 0;
                        }
                    }
                    // An interrupt during this sleep ends the thread through the
                    // InterruptedException branch with status 2.
                    sleep(ThreadSleepTime);
                }

            }
            catch(InterruptedException e)
            {
                statusCd = 2;
            }
            catch(Exception e)
            {
                // Status 3 marks the failure for threadErrCheck; raising the outer cancel flag
                // stops the other workers and their remaining steps.
                statusCd = 3;
                ParallelMultiBuildDeployRun.this.setCancel();
            }
            finally
            {
                DBHelper.release(dao);
            }

        }

        public void cancel()
        {
            this.interrupt();
        }
    }

    /**
     * Hands out each remaining index once. With 5 entries and workers seeded with 0, 1 and 2,
     * later calls return 3, then 4, then -1 for every caller.
     */
    synchronized int getNextRunsIndex()
    {
        if(CURRENT_RUNNER_INDEX < getDeployList().size())
            return CURRENT_RUNNER_INDEX++;
        else
            return -1;
    }

    int 	CURRENT_RUNNER_INDEX	= 0;

    protected void executeChildParallel(boolean beforeJob) throws Exception
    {
        // Reset so each pass covers every entry from the first.
        CURRENT_RUNNER_INDEX = 0;

        try
        {
            // Holds the lock that getNextRunsIndex takes, so a worker done early waits for the hand-out.
            synchronized (this)
            {
                if (isCanceled) throw new Exception("Canceled");
                // Seeds indices 0 to MAX_PARALLEL_COUNT-1, which stay inside the list because the
                // count was capped to its size, and leaves the counter at the next free index.
                for (int i=0; i<MAX_PARALLEL_COUNT; i++)
                {
                    parallelDeployWorker[i].setCurrentData(beforeJob,CURRENT_RUNNER_INDEX++);
                }
            }

            // Polls every 200 ms; workers that ended in error or cancel count as done.
            while (!isdAllThreadDone())
            {
                Thread.sleep(200);
            }

            //Thread Error Check, after a cancel in progress has written its result
            synchronized (this)
            {
                threadErrCheck();
                if (isCanceled) throw new Exception("Canceled");
            }
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    boolean isdAllThreadDone() throws Exception
    {
        int doneCnt = 0;
        for (int i=0; i<MAX_PARALLEL_COUNT; i++)
        {
            if(! parallelDeployWorker[i].isRunning())
            {
                doneCnt++;
            }
        }
        if(doneCnt == MAX_PARALLEL_COUNT)
        {
            return true;
        }

        return false;
    }

    /**
     * Collects the DEPLOY_ID of every failing worker's entry and, if there is any, interrupts all
     * workers and throws them together.
     */
    void threadErrCheck() throws Exception
    {
        ArrayList errList = null;
        for (int i=0; i<MAX_PARALLEL_COUNT; i++)
        {
            if( parallelDeployWorker[i].isError() )
            {
                if(errList == null)
                {
                    errList = new ArrayList();
                }
                HashMap inHash = (HashMap)deployList.get(parallelDeployWorker[i].runnerIndex);
                errList.add(inHash.get("DEPLOY_ID"));
            }
        }
        if(errList != null)
        {
            releaseThreadWorker();//Error Thread Notice!!
            throw new MultiBuildDeployRunException(errList,"error");
        }
    }

    protected void releaseThreadWorker() throws Exception
    {
        for (int i=0; i<MAX_PARALLEL_COUNT; i++)
        {
            parallelDeployWorker[i].cancel();
        }
    }

    /**
     * Prepares, checks and starts the child run with this worker's DAO, then for each business
     * location group key sets that group's ID list and runs the discard and source steps, each
     * skipped once canceled. A failing group stops the entry unless its option is Y, in which case
     * the loop moves on; for example, key G1 looks up G1_DEPLOY_PASS_ERR.
     */
    protected void beforeExecuteChild(int runsIndex,CFCommonDAO dao) throws Exception
    {
        try
        {
            HashMap inHash = (HashMap)deployList.get(runsIndex);
            runs[runsIndex].initMerge(this,dao.getDBAssistant(),(BigDecimal)inHash.get("DEPLOY_GROUP_ID"),
                    (BigDecimal)inHash.get("INST_ID"),(BigDecimal)inHash.get("DEPLOY_ID"),userId,(String)inHash.get("SYS_TYPE"));
            runs[runsIndex].checkRunnable();
            runs[runsIndex].start();
            Iterator iterBizLocGrp = runs[runsIndex].getBizLocGrpCdMap().keySet().iterator();
            Object key = null;
            Exception exception = null;
            while (iterBizLocGrp.hasNext())
            {
                try
                {
                    key = iterBizLocGrp.next();
                    if(! isCanceled)    runs[runsIndex].setBizLocIdList( (List)runs[runsIndex].getBizLocGrpCdMap().get(key) );
                    if(! isCanceled)    runs[runsIndex].executeDiscardBeforeScript();
                    if(! isCanceled)    runs[runsIndex].deleteSource();
                    if(! isCanceled)    runs[runsIndex].executeDisacardAfterScript();
                    if(! isCanceled)    runs[runsIndex].executeBeforeScript();
                    if(! isCanceled)    runs[runsIndex].copySource();
                    if(! isCanceled)    runs[runsIndex].executeAfterScript();
                }
                catch(Exception ignore)
                {
                    if(exception == null)
                    {
                        exception = ignore;
                    }
                    if(! "Y".equals(runs[runsIndex].getBizLocGrpCdOptionMap().get(key + "_"
                            + "DEPLOY_PASS_ERR")))
                    {
                        throw ignore;
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw e;
        }
    }

    /**
     * Same per-group loop and error rule as beforeExecuteChild, running the module, complete and
     * object steps; the child run was already started in the before pass.
     */
    protected void afterExecuteChild(int runsIndex) throws Exception
    {
        try
        {
            Iterator iterBizLocGrp = runs[runsIndex].getBizLocGrpCdMap().keySet().iterator();
            Object key = null;
            Exception exception = null;
            while (iterBizLocGrp.hasNext())
            {
                try
                {
                    key = iterBizLocGrp.next();
                    if(! isCanceled)    runs[runsIndex].setBizLocIdList( (List)runs[runsIndex].getBizLocGrpCdMap().get(key) );
                    if(! isCanceled)    runs[runsIndex].executeModuleMakeScript();
                    if(! isCanceled)    runs[runsIndex].executeModuleDeployBeforeScript();
                    if(! isCanceled)    runs[runsIndex].copyModule();
                    if(! isCanceled)    runs[runsIndex].executeModuleDeployScript();
                    if(! isCanceled)    runs[runsIndex].executeBeforeCompleteScript();
                    if(! isCanceled)    runs[runsIndex].copyObject();
                    if(! isCanceled)    runs[runsIndex].executeAfterCompleteScript();
                    if(! isCanceled)    runs[runsIndex].executeAfterDiscardCompleteScript();
                }
                catch(Exception ignore)
                {
                    if(exception == null)
                    {
                        exception = ignore;
                    }
                    if(! "Y".equals(runs[runsIndex].getBizLocGrpCdOptionMap().get(key + "_"
                            + "DEPLOY_PASS_ERR")))
                    {
                        throw ignore;
                    }
                }
            }
        }
        catch(Exception e)
        {
            throw e;
        }
    }
}
