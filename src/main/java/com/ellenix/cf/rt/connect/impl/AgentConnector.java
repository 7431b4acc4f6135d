package com.ellenix.cf.rt.connect.impl;

import com.ellenix.cf.daemon.cmd.BaseCommand;

import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * Connector to a deployment agent (connect type A), on the server and in the relay server.<BR>
 * The agent serves one command per connection, so each connect() opens its own socket through
 * the agent-side client com.ellenix.cf.daemon.agent.AgentConnector, and the "client" that open()
 * gives (ConnectorFactory keeps it, also inside the command's map) is only the agent's address.
 */
public class AgentConnector extends AbstractConnector {
	public static final String RCS_ID="$Id: $";

	public BaseCommand connect(BaseCommand cmd) throws Exception {
		// A new socket for each command. Reading goes through getResultCommand without a file, so
		// the lines of the process are dropped.
		com.ellenix.cf.daemon.agent.AgentConnector client =
				new com.ellenix.cf.daemon.agent.AgentConnector(getIp(), getPort()) {
			protected BaseCommand readResult(ObjectInputStream dataIn) throws Exception {
				return getResultCommand(null, dataIn);
			}
		};
		return client.execute(cmd);
	}

	/**
	 * Reads the result command. Before it, an EXECUTE command sends the lines its process prints;
	 * they are written to fileOut when one is given, and passed over otherwise.
	 */
	protected BaseCommand getResultCommand(FileOutputStream fileOut,ObjectInputStream dataIn) throws Exception{
		Object obj = dataIn.readObject();
		// Any object that is not a BaseCommand counts as a line. The loop ends only at the result,
		// or when readObject throws.
		while (!(obj instanceof BaseCommand)) {
			if (fileOut != null) {
				// The bytes use the platform default charset, and "\n" ends each line whatever the
				// platform.
				fileOut.write((obj + "\n").getBytes());
			}
			obj = dataIn.readObject();
		}
		return (BaseCommand)obj;
	}

	public Object open(HashMap param) throws Exception {
		// No connection is opened here. A port that is not a number throws.
		return new InetSocketAddress(getIp(), Integer.parseInt(getPort()));
	}

	public void close(Object client) throws Exception {
	}

	public boolean isConnected(Object client) throws Exception {
		// True for any address: it says nothing about whether the agent answers.
		return client != null;
	}
}
