/*
 * Contract for sending a MimeMessage now or scheduling it, with schedule returning an id that may
 * be null.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixFrameworkException;

import jakarta.mail.internet.MimeMessage;

public interface MailerService {
  public String schedule(MimeMessage mimeMessage) throws BriletixFrameworkException;

  public void send(MimeMessage mimeMessage);
}
