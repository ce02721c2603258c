/*
 * Sends messages through the mailer API against a GreenMail SMTP server that accepts user mailer
 * with password secret. The message and variable helpers are static and package-visible, so the
 * other mailer tests reuse them. The tests cover recipients and headers, an HTML-only body, file
 * and URL attachments, and scheduling when no queue is set up.
 */
package briletix.framework.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cronapi.Variable;
import cronapi.VariableFactory;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.util.ByteArrayDataSource;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * No queue properties are set here, which the schedule test depends on to get an immediate send.
 */
@SpringBootTest(classes = MailerTestApplication.class)
class MailerApiTest {
  /**
   * ServerSetupTest.SMTP is GreenMail's SMTP test setup, and the extension gives each test its own
   * fresh mailbox store.
   */
  @RegisterExtension
  static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
    .withConfiguration(GreenMailConfiguration.aConfig().withUser("mailer", "secret"));

  static Variable variable(Object object) {
    return VariableFactory.getInstance().newVariable(object);
  }

  /**
   * Builds a message with display names for sender and receiver; an empty plain or HTML text lets
   * a test drop that body part.
   */
  static Variable message(String subject, String plainText, String htmlText) throws Exception {
    Variable message = MailerApi.createMessage();
    MailerApi.setFrom(message, variable("from@example.com"), variable("Sender"));
    MailerApi.addTo(message, variable("to@example.com"), variable("Receiver"));
    MailerApi.setSubject(message, variable(subject));
    MailerApi.setText(message, variable(plainText), variable(htmlText));
    return message;
  }

  @Test
  void sendDeliversTheComposedMessage() throws Exception {
    Variable message = message("Hello", "plain body", "<b>html body</b>");
    // An empty display name is expected to give a bare address, as the CC check below shows.
    MailerApi.addCc(message, variable("cc@example.com"), variable(""));
    MailerApi.addBcc(message, variable("bcc@example.com"), variable(""));
    MailerApi.send(message);

    MimeMessage[] received = greenMail.getReceivedMessages();
    // GreenMail keeps one copy per recipient, so the to, cc and bcc addresses give three messages.
    assertEquals(3, received.length);
    assertEquals("Sender <from@example.com>", received[0].getFrom()[0].toString());
    assertEquals("Receiver <to@example.com>", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals("cc@example.com", received[0].getRecipients(Message.RecipientType.CC)[0].toString());
    // The BCC address gets its copy but does not appear in any delivered header.
    assertNull(received[0].getRecipients(Message.RecipientType.BCC));
    assertEquals("Hello", received[0].getSubject());
    String whole = GreenMailUtil.getWholeMessage(received[0]);
    // Both alternatives are expected in the one message when plain and HTML text are both given.
    assertTrue(whole.contains("plain body") && whole.contains("<b>html body</b>"));
  }

  @Test
  void emptyPlainTextSendsHtmlOnly() throws Exception {
    // An empty plain text is expected to give a message with an HTML part and no plain part.
    MailerApi.send(message("Html", "", "<i>only html</i>"));

    String whole = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[0]);
    assertTrue(whole.contains("text/html") && whole.contains("<i>only html</i>"));
    assertTrue(!whole.contains("text/plain"));
  }

  @Test
  void attachmentsArriveAsParts(@TempDir Path folder) throws Exception {
    Path file = Files.writeString(folder.resolve("inline.txt"), "inline from file");
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/logo.txt", exchange -> {
      byte[] body = "inline from url".getBytes();
      exchange.getResponseHeaders().add("Content-Type", "text/plain");
      // The exact body length is sent as Content-Length before the body is written.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The server stops in finally, even when composing or sending throws.
    try {
      Variable message = message("Files", "see the files", "");
      MailerApi.addAttachment(message, variable("report.txt"), variable(new ByteArrayDataSource("attached data", "text/plain")));
      // The first argument is the Content-ID and the third is a file path or URL, as the
      // Content-ID checks below show.
      MailerApi.addInlineAttachment(variable("fromFile"), message, variable(file.toString()));
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.txt";
      MailerApi.addInlineAttachment(variable("fromUrl"), message, variable(url));
      MailerApi.send(message);
    } finally {
      server.stop(0);
    }

    String whole = GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[0]);
    assertTrue(whole.contains("filename=report.txt") && whole.contains("attached data"));
    assertTrue(whole.contains("Content-ID: <fromFile>") && whole.contains("inline from file"));
    assertTrue(whole.contains("Content-ID: <fromUrl>") && whole.contains("inline from url"));
  }

  @Test
  void scheduleWithoutQueueSendsAtOnce() throws Exception {
    // Without a queue, schedule is expected to send at once and return null in place of a queue
    // id.
    assertNull(MailerApi.schedule(message("Now", "at once", "")));

    assertEquals("Now", greenMail.getReceivedMessages()[0].getSubject());
  }
}
