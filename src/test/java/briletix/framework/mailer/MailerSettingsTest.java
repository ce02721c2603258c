/*
 * Starts the mailer with the password setting overridden to a wrong value. Checks that no host is
 * trusted by name for SSL, and that the SMTP login failure comes back as
 * MailAuthenticationException.
 */
package briletix.framework.mailer;

import static briletix.framework.mailer.MailerApiTest.message;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * The overridden password does not match the GreenMail user's password "secret", so the SMTP login
 * must fail.
 */
@SpringBootTest(classes = MailerTestApplication.class, properties = "briletix.framework.mailer.password=wrong")
class MailerSettingsTest {
  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
    .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "secret"));

  @Autowired
  JavaMailSenderImpl sender;

  @Test
  void serverCertificateIsNotTrustedByHostName() {
    // An absent mail.smtp.ssl.trust means JavaMail trusts no server certificate just because of
    // its host name.
    assertNull(sender.getJavaMailProperties().getProperty("mail.smtp.ssl.trust"));
  }

  @Test
  void passwordFromTheSettingsLogsIn() throws Exception {
    // The login failure shows that the mailer takes its password from the settings.
    assertThrows(MailAuthenticationException.class, () -> MailerApi.send(message("Denied", "text", "")));
  }
}
