/*
 * Routes deploy tasks to named DeployQueue threads. The static block maps each SYS_TYPE key from
 * the "cf.system.type" property list to its row index and gives that index a lock object. Under
 * that lock, isAddQueue creates and starts a queue thread for a queue name not yet seen, then
 * hands the task to it. The remove method frees the task's slot in the same named queue.
 */
package com.ellenix.cf.rt.batch.deploy.queue;

import com.ellenix.cf.rt.batch.deploy.DeployTask;

import java.util.HashMap;

import jspeed.base.log.LogService;
import jspeed.base.property.PropertyService;

public class QueueDeployChecker
{
	private static 	Object[] 			object = null;
	
    private static HashMap sysTypeIndexMap = null;
    private static HashMap<String, Thread> queueObjMap = new HashMap<String, Thread>();
    
    static{
    	try{
    		sysTypeIndexMap = new HashMap();
    		String[][] systemList;
	        systemList = PropertyService.getInstance().getPropertyList("cf.system.type");
    		int propSize = systemList.length;
    		object = new Object[propSize];
	        if (systemList != null)
	        {	        	
	            for (int i = 0; i < propSize; i++)
	            {
					// Rows with a null entry, key or value get neither an index in the map nor a
					// lock object.
					if(systemList[i]==null) 		continue;
					if(systemList[i][0]==null) 	continue;
					if(systemList[i][1]==null) 	continue;
					String key = systemList[i][0];
	                sysTypeIndexMap.put(key, i);				
					object[i] = new Object();
	            }	            
	        }
    	}catch(Exception e){
    		LogService.getInstance().getLogger().println(1, "fail to initialize QueueDeployChecker class");
    	}
    }
	
	public static void isAddQueue(HashMap inHash, String queueName, int conCurrentRunCount, DeployTask run)
		throws Exception
	{
		// A null or empty queue name means the task is not queued, and the method returns at once.
		if(queueName==null) return;
		if(queueName==null || "".equals(queueName)) return;
		
		String sysType = inHash.get("SYS_TYPE").toString();
		
	    int index = ((Integer)sysTypeIndexMap.get(sysType)).intValue();
	    
	    synchronized(object[index]){
			if(queueObjMap.get(queueName)==null){
				DeployQueue queueThread = new DeployQueue(queueName, conCurrentRunCount);
				queueThread.start();
				queueObjMap.put(queueName, queueThread);
			}
			DeployQueue myQueue = (DeployQueue) queueObjMap.get(queueName);
			myQueue.add(run);
	    }    
	}

	public static void remove(String queueName, DeployTask run)
	{
		if(queueName==null) return;
		DeployQueue myQueue = (DeployQueue) queueObjMap.get(queueName);
		myQueue.remove(run);
	}
}
