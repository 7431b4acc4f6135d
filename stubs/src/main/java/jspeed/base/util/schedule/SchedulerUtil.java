// Stand-in for the jspeed framework's SchedulerUtil: Quartz 1.6 schedulers by name (no published source used).
package jspeed.base.util.schedule;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import jspeed.base.property.PropertyService;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The default scheduler "QuartzScheduler" is made and started on first request, from property
 * group "quartz" of the config home when it is there (Quartz 1.6 keys, e.g. its thread pool and a
 * JobIniPlugin), else with a pool of 10 threads and the memory job store. Other names are only
 * looked up and give null when no such scheduler runs.
 */
public class SchedulerUtil {

	public static final String DEFAULT_SCHEDULER = "QuartzScheduler";

	public static synchronized Scheduler getScheduler(String name) throws SchedulerException {
		Scheduler scheduler = SchedulerRepository.getInstance().lookup(name);
		if (scheduler == null && DEFAULT_SCHEDULER.equals(name)) {
			Properties prop = new Properties();
			prop.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
			prop.setProperty("org.quartz.threadPool.threadCount", "10");
			Hashtable config = PropertyService.getInstance().getPropertyTable("quartz");
			if (config != null) {
				prop.putAll(config);
			}
			prop.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, DEFAULT_SCHEDULER);
			scheduler = new StdSchedulerFactory(prop).getScheduler();
			scheduler.start();
		}
		return scheduler;
	}

	/** The earliest next fire time of the job's triggers, or null. */
	public static Date getNextFireTime(Scheduler scheduler, String jobName, String group) throws SchedulerException {
		Date next = null;
		Trigger[] triggers = scheduler.getTriggersOfJob(jobName, group);
		for (int i = 0; i < triggers.length; i++) {
			Date d = triggers[i].getNextFireTime();
			if (d != null && (next == null || d.before(next))) {
				next = d;
			}
		}
		return next;
	}
}
