package com.ellenix.cf.daemon.cmd.execute.agent;

import com.ellenix.cf.daemon.cmd.execute.AbstractExecuteManager;
import com.ellenix.cf.daemon.log.AgentLogService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * EXECUTE command (CMD_EXECUTE) on the agent: runs BUILD_LOC (if given) with the arguments BUILD_PARAM,
 * sends each line it prints (output and error) to the caller as a String while it runs, and
 * returns the input map with BUILD_RESULT_RETURN (the exit value) once it ends. A PROCESS_KEY
 * registers the process in ProcessManager, so that CMD_KILL_PROCESS can end it.
 */
public class AgentStandardExecuteManager extends AbstractExecuteManager
{
    Logger logger = AgentLogService.getLogger();

    public HashMap execute(ObjectOutputStream oos, HashMap inputHash) throws Exception
    {
        // BUILD_LOC, when given, is the program and BUILD_PARAM its arguments. Without BUILD_LOC,
        // the first element of BUILD_PARAM is the program.
        List command = new ArrayList();
        String buildLoc = (String) inputHash.get("BUILD_LOC");
        if (buildLoc != null && buildLoc.length() > 0)
        {
            command.add(buildLoc);
        }
        if (inputHash.get("BUILD_PARAM") != null)
        {
            command.addAll(Arrays.asList((String[]) inputHash.get("BUILD_PARAM")));
        }
        if (command.isEmpty())
        {
            throw new Exception("Nothing to execute: BUILD_LOC and BUILD_PARAM are empty");
        }

        String processKey = (String) inputHash.get("PROCESS_KEY");
        logger.info("EXECUTE " + command + " PROCESS_KEY=" + processKey);

        ProcessBuilder pb = new ProcessBuilder(command);
        // Error is merged into output, so the one reader below drains both and the process can't
        // block on a full error pipe.
        pb.redirectErrorStream(true);
        Process proc = pb.start();
        if (processKey != null)
        {
            // The process is registered only after start: a kill sent before this point finds no
            // key and throws.
            ProcessManager.getInstance().put(processKey, proc);
        }
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null)
            {
                // Each line goes out as a String. The caller reads objects until the result
                // command comes.
                oos.writeObject(line);
                oos.flush();
                // the stream keeps no reference to the lines already sent
                oos.reset();
            }
            // Reached when the output closes, whether the process ended by itself or was destroyed
            // by a kill.
            int exitVal = proc.waitFor();
            logger.info("EXECUTE ended with exit value " + exitVal);
            inputHash.put("BUILD_RESULT_RETURN", String.valueOf(exitVal));
        }
        finally
        {
            if (processKey != null)
            {
                // Passing proc means that a newer process put under the same key keeps its entry.
                ProcessManager.getInstance().remove(processKey, proc);
            }
            // also when the caller went away while the process still runs
            proc.destroy();
        }
        return inputHash;
    }
}
