/*
 * Reads mailer settings through BriletixSettingsService on every getter call and applies defaults
 * and type conversion. At startup, afterPropertiesSet registers each option key with the service,
 * and the password is the only key registered with true. The getters then read and convert those
 * keys, falling back to defaults when a value is missing or invalid.
 */
package briletix.framework.mailer;

import briletix.framework.core.BriletixSettingsService;

import java.nio.file.Paths;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class MailerOptions implements InitializingBean {
  static final String OPTION_HOST = "briletix.framework.mailer.host";
  static final String OPTION_USERNAME = "briletix.framework.mailer.username";
  static final String OPTION_PASSWORD = "briletix.framework.mailer.password";
  static final String OPTION_PROTOCOL = "briletix.framework.mailer.protocol";
  static final String OPTION_PORT = "briletix.framework.mailer.port";
  static final String OPTION_AUTH = "briletix.framework.mailer.auth";
  static final String OPTION_TLS = "briletix.framework.mailer.tls";
  static final String OPTION_STORAGE_NAME = "briletix.framework.mailer.storage.name";
  static final String OPTION_STORAGE_PATH = "briletix.framework.mailer.storage.path";
  static final String OPTION_SCHEDULER_EXPRESSION = "briletix.framework.mailer.scheduler.expression";
  static final String OPTION_SCHEDULER_BATCH_SIZE = "briletix.framework.mailer.scheduler.batchSize";
  final BriletixSettingsService settingsService;

  public MailerOptions(BriletixSettingsService settingsService) {
    this.settingsService = settingsService;
  }

  public void afterPropertiesSet() throws Exception {
    settingsService.addOption(OPTION_HOST, false);
    settingsService.addOption(OPTION_USERNAME, false);
    settingsService.addOption(OPTION_PASSWORD, true);
    settingsService.addOption(OPTION_PROTOCOL, false);
    settingsService.addOption(OPTION_PORT, false);
    settingsService.addOption(OPTION_AUTH, false);
    settingsService.addOption(OPTION_TLS, false);
    settingsService.addOption(OPTION_STORAGE_NAME, false);
    settingsService.addOption(OPTION_STORAGE_PATH, false);
    settingsService.addOption(OPTION_SCHEDULER_EXPRESSION, false);
    settingsService.addOption(OPTION_SCHEDULER_BATCH_SIZE, false);
  }

  public String getHost() {
    return settingsService.getOption(OPTION_HOST);
  }

  public String getUserName() {
    return settingsService.getOption(OPTION_USERNAME);
  }

  public String getPassword() {
    return settingsService.getOption(OPTION_PASSWORD);
  }

  public String getProtocol() {
    return settingsService.getOption(OPTION_PROTOCOL);
  }

  public int getPort() {
    // A missing or non-numeric port gives 0, which the sender configuration treats as unset.
    return NumberUtils.toInt(settingsService.getOption(OPTION_PORT), 0);
  }

  public boolean getAuth() {
    // BooleanUtils accepts true, yes or on in any case; any other value, including null, gives
    // false.
    return BooleanUtils.toBoolean(settingsService.getOption(OPTION_AUTH));
  }

  public boolean getTls() {
    // Same conversion as getAuth; true turns on required STARTTLS in the sender properties.
    return BooleanUtils.toBoolean(settingsService.getOption(OPTION_TLS));
  }

  public String getStorageName() {
    // A blank or missing name falls back to default.
    return StringUtils.firstNonBlank(settingsService.getOption(OPTION_STORAGE_NAME), "default");
  }

  public String getStoragePath() {
    // Only null falls back to the default; an empty string is returned unchanged. Example: home
    // /home/app with application id shop gives /home/app/.briletix/shop/mailer.
    String storagePath = settingsService.getOption(OPTION_STORAGE_PATH);
    if (storagePath == null) {
      return Paths.get(System.getProperty("user.home"), ".briletix", settingsService.getApplicationId(), "mailer").toString();
    }
    return storagePath;
  }

  public String getSchedulerExpression() {
    // The default Quartz expression fires at second zero of every minute.
    return StringUtils.firstNonBlank(settingsService.getOption(OPTION_SCHEDULER_EXPRESSION), "0 * * ? * *");
  }

  public Integer getBatchSize() {
    // A missing or non-numeric value gives 10 records per run.
    return NumberUtils.toInt(settingsService.getOption(OPTION_SCHEDULER_BATCH_SIZE), 10);
  }
}
