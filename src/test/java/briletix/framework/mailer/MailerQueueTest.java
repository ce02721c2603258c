/*
 * Checks the mail queue with the queue enabled, files stored under target/mailer-queue and a cron
 * trigger that fires every second. Each test first pauses the scheduler, waits for any running job
 * to end and empties the queue table. It then schedules messages or edits rows directly, and
 * restarts the scheduler until a condition holds. The tests cover delivery, failure marking, rows
 * of other applications, retry order and an unknown storage name.
 */
package briletix.framework.mailer;

import static briletix.framework.mailer.MailerApiTest.message;
import static briletix.framework.mailer.MailerApiTest.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import briletix.framework.core.BriletixFrameworkException;
import briletix.framework.mailer.model.MailQueue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import cronapi.Variable;

import java.io.File;
import java.time.Instant;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = MailerTestApplication.class, properties = {
  "briletix.data.enabled=true",
  "briletix.liquibase.enabled=true",
  "briletix.framework.mailer.useQueue=true",
  "briletix.framework.mailer.storage.path=target/mailer-queue",
  "briletix.framework.mailer.scheduler.expression=* * * ? * *",
})
class MailerQueueTest {
  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
    .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "secret"));

  @Autowired
  MailQueueRepository repository;

  @Autowired
  Scheduler scheduler;

  @BeforeEach
  void holdTheJob() throws Exception {
    // Standby stops triggers from firing; waiting for running jobs keeps a job from working on
    // rows while they are deleted.
    scheduler.standby();
    while (!scheduler.getCurrentlyExecutingJobs().isEmpty()) {
      Thread.sleep(10);
    }
    repository.deleteAll();
  }

  // Polls up to 100 times at 100 ms, about ten seconds, and returns without failing, so a timeout
  // shows only in the assertions that follow.
  void runTheJobUntil(BooleanSupplier done) throws Exception {
    scheduler.start();
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }

  @Test
  void scheduledMessageIsQueuedThenDelivered() throws Exception {
    String id = MailerApi.schedule(message("Queued", "later", ""));

    // A queued row is expected to carry the application id "mailer-test" and the path of a stored
    // file, with nothing sent before the job runs.
    MailQueue row = repository.findById(id).orElseThrow();
    assertEquals("mailer-test", row.getApplicationId());
    assertTrue(new File(row.getContent()).isFile());
    assertEquals(0, greenMail.getReceivedMessages().length);

    runTheJobUntil(() -> repository.count() == 0);
    assertEquals(0, repository.count());
    assertEquals("Queued", greenMail.getReceivedMessages()[0].getSubject());
  }

  @Test
  void failedMessagesAreMarkedAndPassed() throws Exception {
    String missing = MailerApi.schedule(message("Missing", "gone", ""));
    // Deleting the stored file leaves the job unable to read this message.
    new File(repository.findById(missing).orElseThrow().getContent()).delete();
    // A message with no recipient, which delivery is expected to refuse.
    Variable noRecipient = MailerApi.createMessage();
    MailerApi.setFrom(noRecipient, variable("from@example.com"), variable(""));
    MailerApi.setText(noRecipient, variable("nobody"), variable(""));
    String refused = MailerApi.schedule(noRecipient);
    MailerApi.schedule(message("Delivered", "still sent", ""));
    // A row of another application with a failure time of 0; the job must leave it alone, as the
    // last assertion checks.
    repository.save(MailQueue.newBuilder().setId("other").setApplicationId("other").setContent("none.eml")
      .setScheduledAt(new Date()).setFailedAt(Date.from(Instant.EPOCH)).build());

    // Done when three rows remain (missing, refused and other) and the two failed ones carry a
    // failure time above 0, meaning only the deliverable message left the queue.
    runTheJobUntil(() -> repository.count() == 3 && repository.findAll().stream()
      .filter(row -> !row.getId().equals("other")).allMatch(row -> row.getFailedAt().getTime() > 0));
    assertEquals("Delivered", greenMail.getReceivedMessages()[0].getSubject());
    assertTrue(repository.findById(missing).orElseThrow().getFailedAt().getTime() > 0);
    assertTrue(repository.findById(refused).orElseThrow().getFailedAt().getTime() > 0);
    assertEquals(0, repository.findById("other").orElseThrow().getFailedAt().getTime());
  }

  @Test
  void earlierFailuresWaitBehindTheRest() throws Exception {
    MailQueue retried = repository.findById(MailerApi.schedule(message("Retried", "again", ""))).orElseThrow();
    // Giving the first message a recent failure time is expected to move it behind the message
    // queued after it.
    retried.setFailedAt(new Date());
    repository.save(retried);
    MailerApi.schedule(message("Fresh", "first", ""));

    runTheJobUntil(() -> repository.count() == 0);
    assertEquals("Fresh", greenMail.getReceivedMessages()[0].getSubject());
    assertEquals("Retried", greenMail.getReceivedMessages()[1].getSubject());
  }

  @Test
  void unknownStorageFailsToSchedule() {
    // A system property is seen through the Spring Environment, and an unknown storage name is
    // expected to make scheduling throw; it is cleared in finally so later tests get the default
    // storage.
    System.setProperty("briletix.framework.mailer.storage.name", "elsewhere");
    try {
      assertThrows(BriletixFrameworkException.class, () -> MailerApi.schedule(message("Lost", "lost", "")));
    } finally {
      System.clearProperty("briletix.framework.mailer.storage.name");
    }
  }
}
