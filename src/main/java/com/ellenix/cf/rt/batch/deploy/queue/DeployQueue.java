/*
 * Limits how many deploy tasks of one named queue run at once. A caller's add blocks on the task's
 * own monitor until doNext pops that task from the FIFO deque, records it in currentRunner and
 * notifies it. The remove method frees a slot and calls doNext, and the thread's own loop calls
 * doNext once a minute.
 */
package com.ellenix.cf.rt.batch.deploy.queue;

import com.ellenix.cf.rt.batch.deploy.DeployTask;
import com.ellenix.cf.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import jspeed.base.log.LogService;

public class DeployQueue extends Thread
{

	private Object object = new Object();
	
	private String queueName = null;
	
	private int conCurrentCount = 1;

	private Deque<DeployTask> queue = new ConcurrentLinkedDeque<DeployTask>();
	
	private List currentRunner = new ArrayList();
	
	public DeployQueue(String qName, int count)
	{
		LogService.getInstance().getLogger().print(4, "CREATE DEPLOY QUEUE FROM NAME=["+qName+"]");
		queueName = qName;
		conCurrentCount = count;
	}
	
	public void add(DeployTask run)
	{
		synchronized(run)
		{
			try {
				queue.add(run);
				LogService.getInstance().getLogger().print(4, "ADD TO DEPLOY QUEUE NAME=["+queueName + "] QUEUE LENGTH=["+queue.size()+"] RUN LENGTH=["+currentRunner.size()+"]");
				// The lock on run is held from the enqueue until wait releases it, so doNext,
				// which must take the same lock before notify, cannot notify this task before it
				// is waiting.
				run.wait();
			} catch (InterruptedException e){
				ExceptionHandler.handleException(e);
			}
		}
		// After waking, the task's thread calls doNext itself so that any other free slots are
		// filled from the queue.
		this.doNext();		
	}

	public void remove(DeployTask run)
	{
		currentRunner.remove(run);
		LogService.getInstance().getLogger().print(4, "REMOVE FROM DEPLOY QUEUE NAME=["+queueName + "]");
		this.doNext();
	}
	
	private void doNext()
	{
		synchronized(object)
		{		
			if(currentRunner.size()>= this.conCurrentCount)
				return;
			else
			{
				// For example, with a limit of 2, one runner and three queued tasks, one task is
				// popped and notified, and the loop then stops at two runners.
				while(queue.isEmpty() == false && currentRunner.size()<conCurrentCount)
				{
					DeployTask task = queue.pop();
					synchronized(task)
					{
						task.notify();
						currentRunner.add(task);
						LogService.getInstance().getLogger().print(4, "POP FROM DEPLOY QUEUE NAME=["+queueName + "] QUEUE LENGTH=["+queue.size()+"] RUN LENGTH=["+currentRunner.size()+"]");
					}					
				}
			}
		}
	}
	
    public void run()
    {
    	try{
    		while(true){
    			try{
    				this.doNext();
    			}catch (Exception e){
    				ExceptionHandler.handleException(e);
    			}
    			sleep(60 * 1000);
    		}
    	}catch(InterruptedException e){
    		ExceptionHandler.handleException(e);
    	}catch(Exception e){
    		ExceptionHandler.handleException(e);
    	}
    }
}
