/*
 * MailerService that sends directly through the JavaMailSender and has no queue.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixFrameworkException;

import jakarta.mail.internet.MimeMessage;

import org.springframework.mail.javamail.JavaMailSender;

public class MailerSimpleService implements MailerService {
  private final JavaMailSender sender;

  public MailerSimpleService(JavaMailSender sender) {
    this.sender = sender;
  }

  @Override
  public String schedule(MimeMessage mimeMessage) throws BriletixFrameworkException {
    // Without a queue, scheduling sends immediately and returns null as the id.
    send(mimeMessage);
    return null;
  }

  @Override
  public void send(MimeMessage mimeMessage) {
    this.sender.send(mimeMessage);
  }
}
