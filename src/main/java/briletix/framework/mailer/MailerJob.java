/*
 * Quartz job that drains this application's mail queue. On each cron firing it loads up to
 * batchSize queued records, reads each stored .eml file back into a MimeMessage and sends it. A
 * record is deleted once sent. After a read or send error it is kept with failedAt set to now and
 * retried on a later run. The class also registers its own job detail and cron trigger, and
 * concurrent execution is disallowed so runs do not overlap.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixFrameworkException;
import briletix.framework.core.BriletixSettingsService;
import briletix.framework.fs.FileSystemService;
import briletix.framework.mailer.model.MailQueue;
import briletix.framework.scheduler.SchedulerHelper;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;

import javax.activation.DataSource;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.scheduling.quartz.CronTriggerFactoryBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty({
  "briletix.data.enabled",
  "briletix.liquibase.enabled",
  MailerConfiguration.PROPERTY_MAILER_USE_QUEUE,
})
@DisallowConcurrentExecution
public class MailerJob implements Job {
  private final Logger logger = LoggerFactory.getLogger(getClass());
  private final MailerService mailer;
  private final MailQueueRepository repository;
  private final MailerOptions options;
  private final FileSystemService fileSystem;
  private final JavaMailSender sender;
  private BriletixSettingsService settings;

  public MailerJob(
    MailerService mailer,
    MailQueueRepository repository,
    MailerOptions options,
    FileSystemService fileSystem,
    JavaMailSender sender,
    BriletixSettingsService settings
  ) {
    this.mailer = mailer;
    this.repository = repository;
    this.options = options;
    this.fileSystem = fileSystem;
    this.sender = sender;
    this.settings = settings;
  }

  public void execute(JobExecutionContext context) throws JobExecutionException {
    // Only the application id is set on the probe, so the query keeps records belonging to this
    // application.
    Example<MailQueue> mailQueueExample = Example.of(
      MailQueue
      .newBuilder()
      .setApplicationId(settings.getApplicationId())
      .build()
    );
    // Oldest failures first, so messages that failed recently wait behind the rest
    Page<MailQueue> mailQueues = repository
      .findAll(
        mailQueueExample,
        PageRequest.of(
          0,
          options.getBatchSize(),
          Sort.Direction.ASC,
          "failedAt",
          "scheduledAt"
        )
      );
    mailQueues.forEach(mailQueue -> {
      try {
        // The content field holds the storage path that MailerQueueService.schedule wrote the
        // message to.
        DataSource resource = fileSystem.open(mailQueue.getContent(), options.getStorageName());
        MimeMessage message;
        try (InputStream resourceStream = resource.getInputStream()) {
          message = sender.createMimeMessage(resourceStream);
        }
        // The record is deleted only after send returns, so a message that fails to send stays
        // queued.
        mailer.send(message);
        repository.delete(mailQueue);
      } catch (BriletixFrameworkException | IOException | MailException e) {
        logger.error("Error sending message", e);
        // A fresh failedAt moves this record behind older failures and untried records in the next
        // run's ordering.
        mailQueue.setFailedAt(Date.from(Instant.now()));
        repository.save(mailQueue);
      }
    });
  }

  @Bean(name = "mailerJobDetail")
  public JobDetailFactoryBean mailerJobDetail() {
    return SchedulerHelper.createJobDetail(getClass());
  }

  @Bean(name = "mailerJobTrigger")
  public CronTriggerFactoryBean mailerJobTrigger(@Qualifier("mailerJobDetail") JobDetail jobDetail) {
    // The cron expression is read once, when the trigger bean is created.
    return SchedulerHelper.createCronTrigger(jobDetail, options.getSchedulerExpression());
  }
}
