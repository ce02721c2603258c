/*
 * Queue-backed MailerService. schedule serialises the message to a randomly named .eml file in the
 * configured storage and saves a MailQueue record pointing to it, which MailerJob later sends and
 * deletes. send skips the queue and delivers at once through the JavaMailSender.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixFrameworkException;
import briletix.framework.core.BriletixSettingsService;
import briletix.framework.fs.FileSystemService;
import briletix.framework.mailer.model.MailQueue;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.activation.DataSource;

import org.springframework.mail.javamail.JavaMailSender;

public class MailerQueueService implements MailerService {
  private final FileSystemService fileSystem;
  private final MailerOptions options;
  private final MailQueueRepository repository;
  private final JavaMailSender sender;
  private final BriletixSettingsService settings;

  public MailerQueueService(
    FileSystemService fileSystem,
    MailerOptions options,
    MailQueueRepository repository,
    JavaMailSender sender,
    BriletixSettingsService settings
  ) {
    this.fileSystem = fileSystem;
    this.options = options;
    this.repository = repository;
    this.sender = sender;
    this.settings = settings;
  }

  @Override
  public String schedule(MimeMessage mimeMessage) throws BriletixFrameworkException {
    String storagePath = options.getStoragePath();
    String storageName = options.getStorageName();
    // The file name and the record id come from two separate UUIDs, so the id does not reveal the
    // path.
    String messagePath = Paths.get(storagePath, UUID.randomUUID().toString() + ".eml").toString();
    DataSource messageResource = fileSystem.open(messagePath, storageName);
    // The file is written before the record is saved, so a write failure throws and leaves no
    // record behind.
    try (OutputStream messageStream = messageResource.getOutputStream()) {
      mimeMessage.writeTo(messageStream);
    } catch (IOException | MessagingException e) {
      throw new BriletixFrameworkException(e);
    }

    MailQueue message = MailQueue
      .newBuilder()
      .setId(UUID.randomUUID().toString())
      .setApplicationId(settings.getApplicationId())
      .setContent(messagePath)
      .setScheduledAt(Date.from(Instant.now()))
      .setFailedAt(Date.from(Instant.EPOCH))
      .build();
    repository.save(message);
    return message.getId();
  }

  @Override
  public void send(MimeMessage mimeMessage) {
    sender.send(mimeMessage);
  }
}
