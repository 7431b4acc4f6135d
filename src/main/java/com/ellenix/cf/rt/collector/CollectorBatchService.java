package com.ellenix.cf.rt.collector;

import com.ellenix.cf.rt.batch.collector.CollectTask;
import com.ellenix.cf.rt.repository.RepositoryBatchService;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Running-task count for CollectTask's throttle. A collect runs the repository's collect, so
 * collect tasks share the slots of RepositoryBatchService: its running repository tasks plus the
 * collect tasks that are collecting (STATUS "P") in the same batch list.
 */
public class CollectorBatchService {

	private static CollectorBatchService instance = new CollectorBatchService();

	public static CollectorBatchService getInstance() {
		return instance;
	}

	/**
	 * Example: 2 running repository tasks and 1 collect task at STATUS "P" give 3.
	 */
	public int getRunningTaskSize() {
		RepositoryBatchService repository = RepositoryBatchService.getInstance();
		int cnt = repository.getRunningTaskSize();
		HashMap batchMap = repository.getBatchList();
		Iterator it = batchMap.values().iterator();
		while (it.hasNext()) {
			Object task = it.next();
			// A CollectTask in the batch list needs a non-null status map here.
			if (task instanceof CollectTask && "P".equals(((CollectTask) task).getStatus().get("STATUS"))) {
				cnt++;
			}
		}
		return cnt;
	}
}
