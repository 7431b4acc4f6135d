package com.ellenix.cf.daemon.agent;

import com.ellenix.cf.osgi.CFAgentActivator;

import java.util.HashMap;

/**
 * UDeploy Agent Version Class.<BR>
 */
public class AgentVersion
{
	/**
	 * Version Display Method.<BR>
	 * @return Version정보를 담은 Hashmap.
	 */
	public static HashMap getAgentInfoMap()
	{
		try
		{
			// Returns null instead of throwing when the activator cannot give the version.
			return CFAgentActivator.getActivator().getVersion();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
