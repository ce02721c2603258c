/*
 * Command-line program that starts Spring with the mailer-example settings, builds one message
 * from its arguments and either sends it at once or schedules it. After scheduling, it polls the
 * queue table until it is empty and then closes the context.
 */
package briletix.example;

import briletix.framework.core.BriletixConfiguration;
import briletix.framework.mailer.MailQueueRepository;
import briletix.framework.mailer.MailerApi;

import cronapi.Variable;
import cronapi.VariableFactory;

import jakarta.activation.FileDataSource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * An application that sends or schedules one message: send|schedule FROM TO SUBJECT TEXT [FILE].
 * Its settings are in mailer-example.properties.
 */
@SpringBootApplication
@Import(BriletixConfiguration.class)
public class MailerExample {
  public static void main(String[] args) throws Exception {
    // Must be set before SpringApplication.run, so Boot reads mailer-example.properties instead of
    // application.properties.
    System.setProperty("spring.config.name", "mailer-example");
    ConfigurableApplicationContext context = SpringApplication.run(MailerExample.class, args);
    VariableFactory variables = VariableFactory.getInstance();
    Variable message = MailerApi.createMessage();
    // At least five arguments are needed or the array access throws; a null name leaves the sender
    // without a display name.
    MailerApi.setFrom(message, variables.newVariable(args[1]), variables.newVariable(null));
    MailerApi.addTo(message, variables.newVariable(args[2]), variables.newVariable(null));
    MailerApi.setSubject(message, variables.newVariable(args[3]));
    MailerApi.setText(message, variables.newVariable(args[4]), variables.newVariable(null));
    // The optional sixth argument is a file whose name becomes the attachment name, so
    // "/tmp/a.pdf" is attached as "a.pdf".
    if (args.length > 5) {
      FileDataSource file = new FileDataSource(args[5]);
      MailerApi.addAttachment(message, variables.newVariable(file.getName()), variables.newVariable(file));
    }
    // Any first argument other than "send" schedules the message.
    if ("send".equals(args[0])) {
      MailerApi.send(message);
    } else {
      MailerApi.schedule(message);
      MailQueueRepository queue = context.getBean(MailQueueRepository.class);
      // Polls once a second and never ends if a row stays in the queue.
      while (queue.count() > 0) {
        Thread.sleep(1000);
      }
    }
    // Closing only after the queue is empty lets the scheduler keep working until then.
    context.close();
  }
}
