/*
 * Wires the mailer module into Spring by scanning this package for components and for JPA
 * repositories tied to the briletix entity and transaction managers. It builds the JavaMailSender
 * from MailerOptions. When data, Liquibase and useQueue are all enabled, it also registers the
 * mail-queue changelog and a queue-backed MailerService. Otherwise the simple service, which sends
 * directly, fills in as the only MailerService.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixSettingsService;
import briletix.framework.core.EntityManagerConfiguration;
import briletix.framework.core.liquibase.BriletixChangeLog;
import briletix.framework.fs.FileSystemService;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

@Configuration
@ComponentScan
@EnableJpaRepositories(
  basePackageClasses = MailerConfiguration.class,
  entityManagerFactoryRef = "briletixEntityManagerFactory",
  transactionManagerRef = "briletixTransactionManager"
)
@Import({ MailSenderAutoConfiguration.class })
public class MailerConfiguration {
  // Property name reused by the queue conditions on the repository, the job and the queue beans
  // below.
  public static final String PROPERTY_MAILER_USE_QUEUE = "briletix.framework.mailer.useQueue";

  @Bean
  public EntityManagerConfiguration mailerEntityManagerConfiguration() {
    return EntityManagerConfiguration
      .builder()
      .packageToScan(this.getClass().getPackage().getName())
      .build();
  }

  @Bean
  public JavaMailSender javaMailSender(MailerOptions mailerOptions) {
    JavaMailSenderImpl sender = new JavaMailSenderImpl();
    sender.setHost(mailerOptions.getHost());
    // A port of 0 means missing or unparsable, so the sender keeps its own default port.
    if (mailerOptions.getPort() != 0) {
      sender.setPort(mailerOptions.getPort());
    }
    sender.setUsername(mailerOptions.getUserName());
    sender.setPassword(mailerOptions.getPassword());
    sender.setProtocol(mailerOptions.getProtocol());

    Properties properties = new Properties();
    // The auth and STARTTLS flags are added only when switched on; when off, the properties are
    // left unset rather than set to false.
    if (mailerOptions.getAuth()) {
      properties.setProperty("mail.smtp.auth", "true");
    }
    if (mailerOptions.getTls()) {
      properties.setProperty("mail.smtp.starttls.enable", "true");
      properties.setProperty("mail.smtp.starttls.require", "true");
    }
    // Server certificate host-name checking is enabled only when a host is configured.
    if (StringUtils.isNotEmpty(mailerOptions.getHost())) {
      properties.setProperty("mail.smtp.ssl.checkserveridentity", "true");
    }
    // TLS 1.2 is pinned for SSL connections regardless of the other options.
    properties.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");
    sender.setJavaMailProperties(properties);

    sender.setDefaultEncoding("UTF-8");
    return sender;
  }

  @Bean
  @ConditionalOnProperty({
    "briletix.data.enabled",
    "briletix.liquibase.enabled",
    MailerConfiguration.PROPERTY_MAILER_USE_QUEUE,
  })
  public BriletixChangeLog mailerLiquibaseChangelog() {
    return BriletixChangeLog
      .newBuilder()
      .setDataModel("classpath:mailer-db-changes.xml")
      .build();
  }

  @Bean
  @ConditionalOnProperty({
    "briletix.data.enabled",
    "briletix.liquibase.enabled",
    MailerConfiguration.PROPERTY_MAILER_USE_QUEUE,
  })
  public MailerService mailerQueueService(
    FileSystemService fileSystem,
    MailerOptions mailerOptions,
    MailQueueRepository mailQueueRepository,
    JavaMailSender sender,
    BriletixSettingsService settingsService
  ) {
    return new MailerQueueService(fileSystem, mailerOptions, mailQueueRepository, sender, settingsService);
  }

  @Bean
  @ConditionalOnMissingBean(MailerService.class)
  public MailerService simpleService(JavaMailSender sender) {
    return new MailerSimpleService(sender);
  }
}
