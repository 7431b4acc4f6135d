/*
 * Queues ParallelShellRun instances so that runs sharing a target IP, port and ALL_SCRIPT_ID go
 * one at a time through a process-wide singleton. Each key has a waiting list in serializedRunMap.
 * A key present in runningSerializedKeyList means one of its runs has been released. add queues a
 * run and then calls changeCanRun, which releases the head of the list when the key is idle. A
 * call with remove=true clears the key and releases the next waiting run.
 */
package com.ellenix.cf.rt.run.shell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import jspeed.base.util.StringHelper;

/**
 * <p>Description : BuildShellRunFactory.java</p>
 *
 */
public class BuildShellRunFactory {
	public static final String RCS_ID = "$Id: RunClassFactory.java,v 1.33 2019/12/24 00:10:18 builduser Exp $";

	
	
	private static BuildShellRunFactory instance = new BuildShellRunFactory();
	//SERIALIZED인경우 KEY = TARGET_IP_TARGET_PORT_ALL_SCRIPT_ID
	private static ConcurrentHashMap serializedRunMap = new ConcurrentHashMap();
	//PARALLEL_YN=Y만. serial키단위
	private static List runningSerializedKeyList = Collections.synchronizedList(new ArrayList());
	private final Object lockObject1 = new Object();
	private final Object lockObject2 = new Object();
	
	public static BuildShellRunFactory getInstance(){
		return instance;
	}
	/**
	 * lockObject1 ensures each key's list is created once. Appending happens outside the lock
	 * because the list is synchronized.
	 */
	public void add(String key, ParallelShellRun run){
		synchronized(lockObject1){
			if(!serializedRunMap.containsKey(key)){
				serializedRunMap.put(key
						, Collections.synchronizedList(new ArrayList()));
			}
		}
			List list = (List)serializedRunMap.get(key);
			list.add(run);
		
		changeCanRun(key, false);
	}
	
	/**
	 * For example, with runs r1, r2 and r3 added under key K: the first add releases r1 and marks
	 * K as running, so r2 and r3 wait. changeCanRun(K, true) then unmarks K and releases r2.
	 */
	public void changeCanRun(String key, boolean remove){
		synchronized(lockObject2){
			//키를 직접 삭제하는 경우
			if(remove){
				runningSerializedKeyList.remove(key);
			}
			//현재 key 가 실행중이 아닌 경우 다음 대기건을 실행한다
			if(!runningSerializedKeyList.contains(key)){
				List list = (List)serializedRunMap.get(key);
				if(list.size()>0){
					ParallelShellRun run = (ParallelShellRun)list.remove(0);
					run.canRun();
					runningSerializedKeyList.add(key);
					
				}
			}
		}
	}
	
	
	
	/**
	 * ParallelShellRun 생성시 CanRun의 초기값을 결정.
	 * parallelYn 결과에 따라 ParallelShellRun을 사용할지 여부를 결정하는데 저장하는
	 * 부분에 lock을 걸어서 호출되게 한다
	 * @param scriptInfo
	 * @return
	 */
	public ParallelShellRun getParallelShell(AbstractShell shell, HashMap scriptInfo) throws Exception{
		
			String parallelYn = StringHelper.evl(scriptInfo.get("PARALLEL_YN"), "N");
			String globalControlYn = StringHelper.evl(scriptInfo.get("GLOBAL_YN"), "N");
		
			if("N".equals(parallelYn)){
				return null;
			}else if("N".equals(globalControlYn)){
				return new ParallelShellRun(null, shell
						, true);
			}
			
			//serial
			HashMap map = shell.getNewParam();
			// The key has the form IP_PORT_SCRIPTID. A missing value appears as "null" inside the
			// key.
			String key = map.get("TARGET_IP")+"_"
					+ map.get("TARGET_PORT")
					+ "_" + shell.getScriptInfo().get("ALL_SCRIPT_ID");
			
			ParallelShellRun run = new ParallelShellRun(key,shell, false);
			add(key, run);
			return run;
	}
}
