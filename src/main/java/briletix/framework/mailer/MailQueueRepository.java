/*
 * Spring Data JPA repository of queued mail records keyed by String id, present only when the
 * data, Liquibase and queue properties are set.
 */
package briletix.framework.mailer;

import briletix.framework.mailer.model.MailQueue;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.jpa.repository.JpaRepository;

@ConditionalOnProperty({
  "briletix.data.enabled",
  "briletix.liquibase.enabled",
  MailerConfiguration.PROPERTY_MAILER_USE_QUEUE,
})
public interface MailQueueRepository extends JpaRepository<MailQueue, String> {}
