// Stand-in for the jspeed framework's JobIniPlugin: a Quartz 1.6 plugin that loads jobs through an IJobInfoLoader, and the scheduling of one job bundle (no published source used).
package jspeed.base.util.schedule;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jspeed.base.log.LogService;

import org.quartz.JobDetail;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.spi.SchedulerPlugin;
import org.quartz.xml.JobSchedulingBundle;

/**
 * Set up in the Quartz properties as org.quartz.plugin.NAME.class with the properties loaderClass
 * (an IJobInfoLoader) and lang. When the scheduler starts, the loader is initialised and its
 * bundles and listeners are added.
 */
public class JobIniPlugin implements SchedulerPlugin {

	private String loaderClass;
	private String lang;
	private Scheduler scheduler;
	private IJobInfoLoader loader;

	public void setLoaderClass(String loaderClass) {
		this.loaderClass = loaderClass;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void initialize(String name, Scheduler scheduler) throws SchedulerException {
		this.scheduler = scheduler;
	}

	public void start() {
		if (loaderClass == null) {
			return;
		}
		try {
			loader = (IJobInfoLoader) Class.forName(loaderClass).newInstance();
			Properties prop = new Properties();
			if (lang != null) {
				prop.setProperty("lang", lang);
			}
			loader.init(prop);
			for (Iterator it = loader.getJobsToSchedule().iterator(); it.hasNext();) {
				scheduleJob(scheduler, (JobSchedulingBundle) it.next(), true);
			}
			for (Iterator it = loader.getJobListeners().iterator(); it.hasNext();) {
				scheduler.addGlobalJobListener((JobListener) it.next());
			}
			for (Iterator it = loader.getTriggerListeners().iterator(); it.hasNext();) {
				scheduler.addGlobalTriggerListener((TriggerListener) it.next());
			}
		} catch (Exception e) {
			LogService.getInstance().getLogger().println(1, JobIniPlugin.class, "job loading failed: " + e.getMessage(), e);
		}
	}

	public void shutdown() {
		if (loader != null) {
			loader.shutdown();
		}
	}

	/**
	 * Stores the bundle's job and its triggers. A job that is already there is replaced when
	 * overwrite is set and left alone otherwise; a trigger of the same name is rescheduled.
	 */
	public static void scheduleJob(Scheduler scheduler, JobSchedulingBundle bundle, boolean overwrite) throws SchedulerException {
		JobDetail job = bundle.getJobDetail();
		boolean stored = scheduler.getJobDetail(job.getName(), job.getGroup()) != null;
		if (stored && !overwrite) {
			return;
		}
		List triggers = bundle.getTriggers();
		if (stored || triggers.isEmpty()) {
			scheduler.addJob(job, true);
			stored = true;
		}
		for (Iterator it = triggers.iterator(); it.hasNext();) {
			Trigger trigger = (Trigger) it.next();
			trigger.setJobName(job.getName());
			trigger.setJobGroup(job.getGroup());
			if (scheduler.getTrigger(trigger.getName(), trigger.getGroup()) != null) {
				scheduler.rescheduleJob(trigger.getName(), trigger.getGroup(), trigger);
			} else if (stored) {
				scheduler.scheduleJob(trigger);
			} else {
				scheduler.scheduleJob(job, trigger);
				stored = true;
			}
		}
	}
}
