/*
 * Runs a build for an incoming command: processCommand takes the input map stored under "HASHMAP",
 * passes it to the subclass's build when the command code is CMD_BUILD, and puts the returned map
 * into a new FileDeployCommand as the result data. Any exception is logged and becomes a false
 * result carrying its message.
 */
package com.ellenix.cf.daemon.cmd.build;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.daemon.cmd.IProcessCommand;
import com.ellenix.cf.daemon.log.AgentLogService;
import com.ellenix.cf.rt.file.FileDeployCommand;

import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractBuildManager implements IProcessCommand {
    Logger logger = AgentLogService.getLogger();

    public BaseCommand processCommand(BaseCommand cmd) {
        BaseCommand resultCmd = new FileDeployCommand();
        try {
            // A missing entry yields null, which goes to build unchanged; a value that is not a
            // HashMap throws ClassCastException and ends in the failure branch.
            HashMap inputHash = (HashMap)cmd.getValue("HASHMAP");

            // Other command codes fall through, so no result is set on the returned command.
            switch (cmd.getCommand()) {
                case BaseCommand.CMD_BUILD:
                    resultCmd.setResult(true, null, build(inputHash));
                    resultCmd.setValue("cmd.result", "true");
                    break;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            resultCmd.setResult(false, e.getMessage(), null);
            resultCmd.setValue("cmd.result", "false");
        }

        return resultCmd;
    }

    /**
     * Returns the given command unchanged.
     * @param oos ObjectOutputStream
     */
    public BaseCommand processCommand(BaseCommand cmd, ObjectOutputStream oos) {
        return cmd;
    }

    /**
     * Runs the build with the given input and returns the result map.
     */
    abstract public HashMap build(HashMap inHash) throws Exception;

}
