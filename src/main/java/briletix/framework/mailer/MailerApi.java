/*
 * Builds and dispatches MIME mail through static calls that pass one wrapped MimeMessageHelper
 * between them. createMessage must run first: it makes the helper from the JavaMailSender bean and
 * wraps it in a Variable. Every other method unwraps that helper and changes its message, and most
 * turn MessagingException into BriletixFrameworkException. send and schedule hand the finished
 * message to the MailerService bean, so whether mail leaves at once or is queued depends on which
 * service is configured.
 */
package briletix.framework.mailer;

import cronapi.CronapiMetaData;
import cronapi.Variable;
import cronapi.VariableFactory;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.core.BriletixFrameworkException;

import jakarta.activation.DataSource;
import jakarta.activation.FileDataSource;
import jakarta.activation.URLDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.commons.validator.routines.UrlValidator;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

@CronapiMetaData
public final class MailerApi {
  @CronapiMetaData
  public static <T> T createMessage() throws MessagingException {
    // The helper is built with multipart true and UTF-8, which the attachment and inline methods
    // need; a non-multipart helper would reject them.
    JavaMailSender javaMailSender = BriletixConfiguration.getBean(JavaMailSender.class);
    MimeMessage message = javaMailSender.createMimeMessage();
    MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");
    // Unchecked cast: the caller's expected type must accept the Variable that the factory
    // returns.
    return (T) VariableFactory.getInstance().newVariable(helper);
  }

  @CronapiMetaData
  public static void addAttachment(Variable helperVariable, Variable nameVariable, Variable resourceVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String name = nameVariable.toString();
    // The resource must already convert to a DataSource; unlike addInlineAttachment, a string URL
    // or path is not turned into one here.
    DataSource dataSource = resourceVariable.getTypedObject(DataSource.class);
    try {
      helper.addAttachment(name, dataSource);
    } catch (MessagingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void addInlineAttachment(Variable contentIdVariable, Variable helperVariable, Variable resourceVariable) throws Exception {
    // The content id is what an HTML body refers to as cid:contentId to show this part inline.
    String contentId = contentIdVariable.toString();
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    DataSource dataSource;
    // A string resource is read as a URL when it is a valid one, otherwise as a file path
    if (resourceVariable.isString()) {
      String resource = resourceVariable.getObjectAsString();
      if (UrlValidator.getInstance().isValid(resource)) {
        dataSource = new URLDataSource(new URL(resource));
      } else {
        dataSource = new FileDataSource(resource);
      }
    } else {
      dataSource = resourceVariable.getTypedObject(DataSource.class);
    }
    try {
      helper.addInline(contentId, dataSource);
    } catch (MessagingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void setText(Variable helperVariable, Variable plainTextVariable, Variable htmlTextVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String plainText = plainTextVariable.toString();
    String htmlText = htmlTextVariable.toString();
    try {
      if (!plainText.isEmpty() && !htmlText.isEmpty()) {
        helper.setText(plainText, htmlText);
      } else if (!plainText.isEmpty()) {
        helper.setText(plainText, false);
      } else if (!htmlText.isEmpty()) {
        helper.setText(htmlText, true);
      }
    } catch (MessagingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void addTo(Variable helperVariable, Variable emailVariable, Variable nameVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String email = emailVariable.toString();
    String name = nameVariable.toString();
    try {
      helper.addTo(email, name);
    } catch (MessagingException | UnsupportedEncodingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void addCc(Variable helperVariable, Variable emailVariable, Variable nameVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String email = emailVariable.toString();
    String name = nameVariable.toString();
    try {
      helper.addCc(email, name);
    } catch (MessagingException | UnsupportedEncodingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void addBcc(Variable helperVariable, Variable emailVariable, Variable nameVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String email = emailVariable.toString();
    String name = nameVariable.toString();
    try {
      helper.addBcc(email, name);
    } catch (MessagingException | UnsupportedEncodingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void setSubject(Variable helperVariable, Variable subjectVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String subjectText = subjectVariable.toString();
    try {
      helper.setSubject(subjectText);
    } catch (MessagingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void setFrom(Variable helperVariable, Variable emailVariable, Variable nameVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    String email = emailVariable.toString();
    String name = nameVariable.toString();
    try {
      helper.setFrom(email, name);
    } catch (MessagingException | UnsupportedEncodingException e) {
      throw new BriletixFrameworkException(e);
    }
  }

  @CronapiMetaData
  public static void send(Variable helperVariable) {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    MailerService mailerService = BriletixConfiguration.getBean(MailerService.class);
    mailerService.send(helper.getMimeMessage());
  }

  @CronapiMetaData
  public static String schedule(Variable helperVariable) throws BriletixFrameworkException {
    MimeMessageHelper helper = helperVariable.getTypedObject(MimeMessageHelper.class);
    MailerService mailerService = BriletixConfiguration.getBean(MailerService.class);
    return mailerService.schedule(helper.getMimeMessage());
  }
}
