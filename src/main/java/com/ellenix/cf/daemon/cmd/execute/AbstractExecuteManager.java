/*
 * Turns incoming BaseCommand requests into execute work. The two-argument processCommand reads the
 * "HASHMAP" value, dispatches on the command code and wraps the outcome in a FileDeployCommand,
 * with "cmd.result" set to "true" or "false". Subclasses supply only execute.
 */
package com.ellenix.cf.daemon.cmd.execute;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.cmd.execute.agent.ProcessManager;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.rt.file.FileDeployCommand;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractExecuteManager implements IProcessCommand
{
    Logger logger = AgentLogService.getLogger();
	
	public AbstractExecuteManager(){
		
	}

	/**
	 * The single-argument form does nothing and returns null; only the form that takes a stream
	 * dispatches.
	 */
	@Override
	public BaseCommand processCommand( BaseCommand cmd )
	{
		return null;
	}
	
	@Override
	public BaseCommand processCommand( BaseCommand cmd , ObjectOutputStream oos) {

		BaseCommand resultCmd = new FileDeployCommand();
		try {
			// execute 실행 메소드.-------------------------//
			HashMap inputHash = (HashMap)cmd.getValue("HASHMAP");
			
			String processKey;
			switch ( cmd.getCommand() ) {
				
				// CMD_EXECUTE runs the subclass's execute and returns its map as the result.
				case BaseCommand.CMD_EXECUTE :
					resultCmd.setResult( true, null, execute( oos, inputHash ) );
					resultCmd.setValue("cmd.result", "true");
					
					break;
					
				//Process Key를 받아서 Process Manager에서 key 삭제
				case BaseCommand.CMD_KILL_PROCESS :
					// The PROCESS_KEY value is handed to ProcessManager.delete, and the input map
					// is echoed back as the result.
					processKey = (String)inputHash.get("PROCESS_KEY");
					ProcessManager.getInstance().delete(processKey);
					
					resultCmd.setResult( true, null, inputHash );
					resultCmd.setValue("cmd.result", "true");
					
					break;
				// Any other command code returns the new FileDeployCommand with no result and no
				// "cmd.result" set.
				default :
					break;
			}
		} catch ( Exception e ) {
			// Any failure, including a ClassCastException from the casts above, becomes a false
			// result that carries the exception message.
			logger.log(Level.SEVERE, e.getMessage(),e);
			resultCmd.setResult( false, e.getMessage(), null );
			resultCmd.setValue("cmd.result", "false");
		}

		return resultCmd;
	}
	
	public abstract HashMap execute( ObjectOutputStream oos , HashMap inputHash ) throws Exception;
}
