/*
 * Runs a SrcBuildShell's resource rows concurrently on a pool of worker threads. execute waits
 * until canRun is set, then pulls the shell's result set. It starts one worker per allowed slot
 * and hands the first rows to the workers directly. Workers then pull the remaining rows through
 * the synchronized getNextRunsData. execute polls until no worker is running, interrupts every
 * worker, calls BuildShellRunFactory.changeCanRun, and rethrows any failure. setFail and the
 * shared isCanceled flag let a failure in one worker stop the others at their next loop pass.
 */
package com.ellenix.cf.rt.run.shell;

import com.ellenix.cf.util.ExceptionHandler;

import java.util.HashMap;

import jspeed.base.jdbc.CacheResultSet;
import jspeed.base.log.LogService;
import jspeed.base.log.Logger;
import jspeed.base.util.StringHelper;

public class ParallelShellRun {
    public static final String RCS_ID = "$Id: ScriptRunTask.java,v 1.2 2018/08/01 08:06:41 devuser Exp $";

    private Logger logger = LogService.getInstance().getLogger("cf.deploy.log");
    private final String myId;

    /**
     * The shell must be a SrcBuildShell or the cast throws; when run is false, execute sleeps
     * until canRun() is called.
     */
    public ParallelShellRun(String key, AbstractShell sh, boolean run) {
        this.myId   = key;
        this.shell  = (SrcBuildShell)sh;
        this.canRun = run;
    }

    public void canRun(){
        this.canRun = true;
    }

    CacheResultSet rscRs = null;
    SrcBuildShell shell = null;
    boolean isOk = true;
    boolean canRun = false;

    public boolean execute() throws Exception {

        // The loop only repeats while canRun is false; once the body runs it either throws or
        // breaks, so the rows are processed once.
        while(true) {
            if (!canRun) {
                Thread.sleep(this.ThreadSleepTime);
                continue;
            }

            try{
                rscRs = shell.getResources();
                initialize(shell);

                // This next() moves to the first row; with a null or empty result set no worker
                // gets data and the wait below ends at once.
                if(rscRs == null || !rscRs.next()) {
                } else {

                    // Holding this object's monitor keeps workers that already finished out of
                    // getNextRunsData while the cursor is being handed out. Example: with
                    // CONCURRENT_COUNT 3 and 5 rows, rows 1 to 3 go to workers 0 to 2. The loop
                    // breaks without calling next(), so the cursor stays on row 3, and the first
                    // worker to finish fetches row 4.
                    synchronized (this) {
                        for (int i = 0; i < MAX_PARALLEL_COUNT; i++) {
                            HashMap rsInfo = (HashMap)rscRs.getMap();

                            this.parallelScriptWorker[i].setCurrentData(rsInfo);

                            if(i+1 == MAX_PARALLEL_COUNT || !rscRs.next()){
                                break;
                            }
                        }
                    }

                    while(!isdAllThreadDone()){
                        Thread.sleep(ThreadSleepTime);
                    }
                }
            }catch(Exception e ){
                ExceptionHandler.handleException(e, logger);
                this.error = e;
                this.isOk = false;
            }finally {
                // Interrupting the workers ends their sleep loops through InterruptedException.
                // changeCanRun runs with myId on success and failure alike.
                try { releaseThreadWorker(); } catch (Exception e){}
                if(myId != null){
                    BuildShellRunFactory.getInstance().changeCanRun(myId, true);
                }
            }

            if(!isOk){
                throw this.error != null ? this.error : new Exception("Parallel shell run failed: " + myId);
            }
            break;
        }
        // Reaching this line means isOk was true, so execute returns true or throws.
        return isOk;
    }

    /**
     * Shared by all workers. Synchronizing on this object serialises cursor moves so no row is
     * given to two workers; null means the rows are used up.
     */
    synchronized HashMap getNextRunsData() throws Exception{
        try{
            if(!rscRs.next()) return null;
            return (HashMap)rscRs.getMap();
        }catch (Exception e){
            throw e;
        }
    }

    // 병렬로 실행할 로직용 ========================================================================
    private ParallelScriptWorker[] parallelScriptWorker = null;
    /**
     * Poll interval in milliseconds, used both by execute's waits and by each worker's loop.
     */
    private int ThreadSleepTime = 200;
    protected boolean isCanceled = false;
    /**
     * Default pool size; initialize replaces it with the script's CONCURRENT_COUNT when that is
     * set, and a non-integer value throws, which execute's catch handles.
     */
    private int MAX_PARALLEL_COUNT = 10;
    Exception error = null;
    private void initialize(AbstractShell shell){

        HashMap scriptInfoMap = shell.getScriptInfo();

        if(scriptInfoMap.get("CONCURRENT_COUNT") != null){
            this.MAX_PARALLEL_COUNT = Integer.parseInt(scriptInfoMap.get("CONCURRENT_COUNT").toString());
        }

        parallelScriptWorker = new ParallelScriptWorker[MAX_PARALLEL_COUNT];

        for ( int i = 0; i < MAX_PARALLEL_COUNT; i++)
        {
            parallelScriptWorker[i] = new ParallelScriptWorker();
            parallelScriptWorker[i].start();
        }
    }

    /**
     * The worker keeps running the row it holds. Once it reports a result it fetches the next
     * shared row, or goes back to Ready (0) when none is left. It ends on cancel, on interrupt, or
     * on an exception.
     */
    class ParallelScriptWorker extends Thread {

        private HashMap myRscMap = null;
        private int statusCd = 0;
        private SrcBuildShell  srcBuildShell;

        boolean isError(){
            return statusCd == 3;
        }
//        0 - Ready, 1 - Running, 2 - Canceled, 3 - Error
        boolean isRunning(){
            return statusCd == 1;
        }

        void init() throws Exception{
            this.statusCd = 0;
        }

        synchronized void setCurrentData(HashMap rscMap){
            // Status is set to Running before the row is stored, so isdAllThreadDone already
            // counts this worker as busy.
            this.statusCd = 1;
            this.myRscMap = rscMap;
        }

        public void run()
        {
            try{
                while (true)
                {
                    if (isCanceled) {
                        statusCd = 2;
                        return;
                    }

                    if(myRscMap != null) {

                        boolean isOk = shell.runEachByParam(myRscMap);

                        // A failed row stops the whole run unless the script info has
                        // PASS_DEPLOY_ERR set to "Y"; setFail raises isCanceled for every worker.
                        if(!isOk && !"Y".equals(StringHelper.evl(shell.getScriptInfo().get("PASS_DEPLOY_ERR"),""))){
                            statusCd = 3;
                            setFail();
                        }

                        myRscMap = getNextRunsData();

                        if(myRscMap == null) statusCd = 0;

                    }else {
                        synchronized (this) {
                            if (myRscMap == null) statusCd = 0;
                        }
                    }

                    Thread.sleep(ThreadSleepTime );
                }
            }catch(InterruptedException e){
            }catch(Exception e){
                error = e;
                ExceptionHandler.handleException(e, logger);
                statusCd = 3;
                setFail();
            }
        }


        public void cancel()
        {
            this.interrupt();
        }
    }


    /**
     * A worker counts as done in every state except Running (Ready, Canceled and Error all count),
     * so a failed worker does not block execute's wait.
     */
    boolean isdAllThreadDone() throws Exception {
        int doneCnt = 0;

        for ( int i = 0; i < MAX_PARALLEL_COUNT; i++) {
            if (!parallelScriptWorker[i].isRunning()) {
                doneCnt++;
            }
        }

        if (doneCnt == MAX_PARALLEL_COUNT){
            return true;
        }else{
            return false;
        }

    }

    protected void releaseThreadWorker() throws Exception
    {

        for ( int i = 0; i < MAX_PARALLEL_COUNT; i++) {
            parallelScriptWorker[i].cancel();
        }
    }

    public void cancel() {
        setFail();
        try{
            releaseThreadWorker();
        }catch(Exception e){
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Both flags are read by other threads; isCanceled makes every worker leave its loop and
     * report Canceled.
     */
    synchronized void setFail(){
        isCanceled = true;
        if(isOk) isOk = false;

    }

}
