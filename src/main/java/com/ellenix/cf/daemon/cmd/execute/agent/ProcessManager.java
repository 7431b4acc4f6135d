package com.ellenix.cf.daemon.cmd.execute.agent;

import java.util.HashMap;

/**
 * Processes that EXECUTE commands run on the agent, kept by their PROCESS_KEY so that
 * CMD_KILL_PROCESS can end them.
 */
public class ProcessManager
{
    /**
     * One map per JVM. Every access is synchronized on this instance.
     */
    private static ProcessManager instance = new ProcessManager();

    private HashMap processes = new HashMap();

    public static ProcessManager getInstance()
    {
        return instance;
    }

    public synchronized void put(String processKey, Process process)
    {
        // A key already in use is replaced, and the earlier process is then no longer reachable by
        // that key.
        processes.put(processKey, process);
    }

    /** Forgets the key of a process that has ended by itself. */
    public synchronized void remove(String processKey, Process process)
    {
        // This is an identity check: the key is forgotten only while it still maps to this very
        // process.
        if (processes.get(processKey) == process)
        {
            processes.remove(processKey);
        }
    }

    /**
     * Ends the process kept under the key and forgets it.
     * @throws Exception when no process runs under the key
     */
    public synchronized void delete(String processKey) throws Exception
    {
        // The key is removed before destroy, so a second kill of the same key throws.
        Process process = (Process) processes.remove(processKey);
        if (process == null)
        {
            throw new Exception("No process is running with PROCESS_KEY [" + processKey + "]");
        }
        process.destroy();
    }
}
