/*
 * Timer task that has a remote agent run "tail -f" on the file named by LOG_PATH, passing its
 * whole parameter map to the command. STATUS is P while running and A afterwards. A failure also
 * sets RESULT F and MSG, and success leaves RESULT untouched. The file at LOG_PATH is deleted
 * afterwards whether or not the command succeeded.
 */
package com.ellenix.cf.rt.batch.command;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.rt.connect.ConnectorFactory;
import com.ellenix.cf.rt.file.FileDeployCommand;
import com.ellenix.cf.rt.file.FileManager;
import com.ellenix.cf.util.ExceptionHandler;
import com.ellenix.cf.util.ValidationHelper;

import java.util.HashMap;
import java.util.TimerTask;

public class CommandTask extends TimerTask
{
	public static final String RCS_ID = "$Id: $";

	private HashMap inHash = null;

    /**
     * taskJob
     * @param inHash
     */
    public CommandTask(HashMap inHash) {
        this.inHash = inHash;
    }
		
    /**
     * get task status
     * @return HashMap
     */
    public HashMap getStatus()
    {
        return this.inHash;
    }

    /**
     * cancel task
     * @return
     */
    public boolean cancel()
    {
        boolean result = super.cancel();    	
        if (!result) return true;
    	
    	return result;
    }
    
    /**
     * run task
     */
    public void run()
    {
    	BaseCommand cmd = null;
        BaseCommand resultCmd = null;

		inHash.put("STATUS", "P");
		
    	try {    		
            // LOG_PATH is needed both for the remote command line and for the delete in the
            // finally block.
            ValidationHelper.validNull(inHash.get("LOG_PATH"), "Agent Log File Path is Null");

    		cmd = new FileDeployCommand(BaseCommand.CMD_EXECUTE);
            inHash.put("BUILD_PARAM", new String[] {"tail", "-f", (String) inHash.get("LOG_PATH")});

    		cmd.setCommandType("EXECUTE");
    		// The map now holds BUILD_PARAM, so the agent receives the command arguments through
    		// this value.
    		cmd.setValue("HASHMAP", inHash);
            cmd.setMultiple(false);

            resultCmd = ConnectorFactory.getInstance().remoteCmdRun(inHash, inHash, cmd);
            
    		Object obj = resultCmd.getResultData();
    		
    		// A String result carries the agent's error text. Any type other than String or
    		// HashMap fails the cast below and ends as RESULT F.
    		if(obj instanceof String) {
    			throw new Exception((String)resultCmd.getResultData());
    		}
    		
            HashMap returnHash = (HashMap) resultCmd.getResultData();

            if (resultCmd.isSuccess() == false) {
                throw new Exception(resultCmd.getErrorMessage());
            }

			inHash.put("STATUS", "A");
		} catch (Exception e) {
			inHash.put("STATUS", "A");
			inHash.put("RESULT", "F");
            inHash.put("MSG", e.getMessage());

            ExceptionHandler.handleException(e);
		} finally {
            try {
                // This runs after both success and failure. A delete error is only logged.
                FileManager.deleteFile((String) inHash.get("LOG_PATH"));
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }
}
