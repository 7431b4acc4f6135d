package com.ellenix.cf.osgi;

import com.ellenix.cf.daemon.agent.DeploymentAgent;
import com.ellenix.cf.daemon.log.AgentLogService;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The agent's activator: its version, update (CMD_AGENT_UPDATE) and restart (CMD_AGENT_RESTART).<BR>
 * The agent here runs from DeploymentAgent.main, without an OSGi framework, one agent per JVM:
 * <ul>
 * <li>getActivator() gives the one instance of the JVM; DeploymentAgent registers itself and
 * its arguments with it when it is made.</li>
 * <li>getVersion() reports AGENT_BUNDLE_VERSION, the agent release that this code is
 * (the one the server's audit asks for, AuditRun2.AGENT_VERSION).</li>
 * <li>update(jar) puts the given jar in place of the jar the agent's classes were loaded from
 * (copy beside it, then rename over it). The running JVM keeps its classes: the new code runs
 * from the next start of the JVM. An agent run from a class folder has no jar to replace and
 * refuses.</li>
 * <li>restart() stops the agent's listener and starts a new agent in the same JVM from the same
 * properties file (read again, port bound again), one second after the reply has gone out.
 * Classes are not loaded again.</li>
 * </ul>
 */
public class CFAgentActivator
{
    /**
     * Release reported to the server's audit. Change it with each release of the agent.
     */
    public static final String AGENT_BUNDLE_VERSION = "1.0.0.003";

    private static final long RESTART_DELAY_MILLIS = 1000;

    private static CFAgentActivator activator = new CFAgentActivator();

    private Logger logger = AgentLogService.getLogger();

    private DeploymentAgent agent;

    private String[] agentArgs;

    public static CFAgentActivator getActivator()
    {
        return activator;
    }

    /**
     * Registers the agent of this JVM and the arguments it was started with.
     */
    public synchronized void setAgent(DeploymentAgent agent, String[] args)
    {
        this.agent = agent;
        this.agentArgs = args;
    }

    public HashMap getVersion()
    {
        HashMap version = new HashMap();
        version.put("AGENT_BUNDLE_VERSION", AGENT_BUNDLE_VERSION);
        return version;
    }

    /**
     * @param jarPath the new agent jar, already written on this host
     */
    public void update(String jarPath) throws Exception
    {
        // Canonical form, so that the compare below also catches the running jar named by another
        // path.
        File newJar = new File(jarPath).getCanonicalFile();
        if (!newJar.isFile())
        {
            throw new Exception("No agent jar at " + jarPath);
        }
        // Location this class was loaded from: the jar, or a class folder.
        File current = new File(CFAgentActivator.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()).getCanonicalFile();
        if (!current.isFile() || !current.getName().endsWith(".jar"))
        {
            throw new Exception("The agent does not run from a jar (" + current
                    + "): there is no jar to replace with " + jarPath);
        }
        // The given file is already the running jar, so nothing is copied and only the log line is
        // written.
        if (!current.equals(newJar))
        {
            // Copying beside the current jar keeps the move inside one folder, where ATOMIC_MOVE
            // can succeed. The jar is then never seen half written; the move throws when it can't
            // be atomic.
            File copy = new File(current.getParentFile(), current.getName() + ".new");
            Files.copy(newJar.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(copy.toPath(), current.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        }
        logger.info("Agent jar " + current + " updated from " + jarPath
                + "; it runs from the next start of the agent");
    }

    public void restart() throws Exception
    {
        final DeploymentAgent oldAgent;
        final String[] args;
        // The agent and its arguments are read together, as setAgent stores them as a pair.
        synchronized (this)
        {
            oldAgent = agent;
            args = agentArgs;
        }
        if (oldAgent == null)
        {
            throw new Exception("No agent was started in this JVM");
        }
        logger.info("Agent restart in " + RESTART_DELAY_MILLIS + " ms");
        new Thread("CFAgentRestart")
        {
            public void run()
            {
                try
                {
                    // The delay lets the reply to the restart command go out before the listener
                    // stops. An interrupted sleep restarts at once.
                    Thread.sleep(RESTART_DELAY_MILLIS);
                }
                catch (InterruptedException e)
                {
                }
                oldAgent.stop();
                // stop() interrupts the agent's thread group, this thread included
                Thread.interrupted();
                // init reads the properties file again, and its values give the port to wait for.
                awaitPortFree(oldAgent.init(args));
                new DeploymentAgent(args).start();
            }
        }.start();
    }

    /**
     * The old listener lets its port go a moment after stop(): waits up to 5 seconds until the
     * port can be bound again (the new agent exits when it can't bind).
     */
    private void awaitPortFree(Properties config)
    {
        // 50 tries, 100 ms apart, make 5 seconds. After that the new agent is started anyway.
        for (int i = 0; i < 50; i++)
        {
            try
            {
                String ip = config.getProperty("agent.ip");
                // Port 30501 is used without agent.port, and the local host address without
                // agent.ip. The backlog is 1, as the socket is closed at once.
                ServerSocket probe = new ServerSocket(Integer.parseInt(config.getProperty("agent.port", "30501")),
                        1, ip == null ? InetAddress.getLocalHost() : InetAddress.getByName(ip));
                probe.close();
                return;
            }
            catch (Exception e)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }
}
