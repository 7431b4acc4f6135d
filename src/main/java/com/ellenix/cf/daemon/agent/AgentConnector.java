/*
 * Sends one serialized BaseCommand to an agent over a new TCP socket and reads one BaseCommand
 * back. execute opens, uses and closes the socket within a single call, so an instance holds only
 * the target address and can be reused. Any exception is reported by marking the passed-in command
 * as failed with the exception message and returning it, so callers check the result rather than
 * catch.
 */
package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.daemon.cmd.BaseCommand;
import com.ellenix.cf.util.ExceptionHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 외부에서 DeploymentAgent에 접속하여 Command Execute를 실행하는 Connector Class.<BR>
 */
public class AgentConnector
{
    /** Revision Controll System ID */
    public static final String RCS_ID = "$Id: $";

    /**
     * The port stays a string and is parsed on each execute; a non-numeric value ends as a failed
     * result from the generic catch.
     */
    private String                               m_ip;
    private String                               m_port;

    public AgentConnector(String ip, String port)
    {
        m_ip = ip;
        m_port = port;
    }

    /**
     * Agent에 Command를 전송하고 실행결과를 받음.<BR>
     * 
     * @param cmd 실행할 Command Object
     * @return 실행결과
     * @throws Exception
     */
    public BaseCommand execute(BaseCommand cmd) throws Exception
    {
        BaseCommand resultCmd = null;
        Socket socket = null;
        ObjectOutputStream dataOut = null;
        ObjectInputStream dataIn = null;

        try
        {
            System.out.println("AgentConnector:execute() parameter cmd "
                    + cmd.getCommand());

            System.out.println("AgentConnector:execute() started ip/port =>"
                    + m_ip + "/" + m_port);
            socket = new Socket();
            // Waits at most 100 ms for the connection; an unreachable or slow host ends in the
            // SocketTimeoutException branch.
            socket.connect(new InetSocketAddress(m_ip, Integer
                    .parseInt(m_port)), 100);
            socket.setKeepAlive(true);
            // The output stream is built first so its header goes out before this side blocks in
            // the ObjectInputStream constructor waiting for the agent's header.
            dataOut = new ObjectOutputStream(socket.getOutputStream());
            dataIn = new ObjectInputStream(socket.getInputStream());

            dataOut.writeObject(cmd);
            resultCmd = readResult(dataIn);
            System.out.println("AgentConnector:execute() Result is "
                    + resultCmd.isSuccess());
        }
        catch (SocketTimeoutException ce)
        {
            // This branch must come before the IOException one because SocketTimeoutException is a
            // subclass of IOException.
            ExceptionHandler.handleException(ce);
            cmd.setResult(false, ce.getMessage(), null);
            return cmd;
        }
        catch (IOException io)
        {
            ExceptionHandler.handleException(io);
            cmd.setResult(false, io.getMessage(), null);
            return cmd;
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            cmd.setResult(false, e.getMessage(), null);
            return cmd;
        }
        finally
        {
            // Close failures are swallowed so cleanup never replaces the returned result; the
            // streams close before the socket.
            if (dataOut != null)
            {
                try
                {
                    dataOut.close();
                }
                catch (Exception e)
                {} // end of try-catch
            }
            if (dataIn != null)
            {
                try
                {
                    dataIn.close();
                }
                catch (Exception e)
                {} // end of try-catch
            }
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (Exception e)
                {}
            }
        }
        // Reached only on success, since each catch returns early.
        return resultCmd;
    }

    /** Reads the agent's answer; rt.connect.impl.AgentConnector reads it through its own hook. */
    protected BaseCommand readResult(ObjectInputStream dataIn) throws Exception
    {
        return (BaseCommand) dataIn.readObject();
    }

}
