/*
 * Builds Spring factory beans for Quartz: a job detail for a job class, and a cron trigger that
 * fires a given job detail on a cron schedule.
 */
package briletix.framework.scheduler;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

public final class SchedulerHelper {
  public static JobDetailFactoryBean createJobDetail(Class<? extends Job> jobClass) {
    JobDetailFactoryBean jobDetail = new JobDetailFactoryBean();
    jobDetail.setJobClass(jobClass);
    // A durable job stays stored in the scheduler even when no trigger refers to it.
    jobDetail.setDurability(true);
    return jobDetail;
  }

  public static CronTriggerFactoryBean createCronTrigger(JobDetail jobDetail, String cronExpression) {
    CronTriggerFactoryBean trigger = new CronTriggerFactoryBean();
    trigger.setJobDetail(jobDetail);
    // Quartz cron has a seconds field first; for example "* * * ? * *" fires once every second.
    trigger.setCronExpression(cronExpression);
    return trigger;
  }
}
