// Stand-in for the jspeed framework's IJobInfoLoader: the jobs a JobIniPlugin loads into Quartz at start (no published source used).
package jspeed.base.util.schedule;

import java.util.List;
import java.util.Properties;

public interface IJobInfoLoader {

	/** Called once when the scheduler starts; prop holds "lang". */
	void init(Properties prop) throws Exception;

	/** org.quartz.xml.JobSchedulingBundle items to schedule after init. */
	List getJobsToSchedule();

	/** org.quartz.TriggerListener items, added as global listeners. */
	List getTriggerListeners();

	/** org.quartz.JobListener items, added as global listeners. */
	List getJobListeners();

	void shutdown();
}
