package briletix.framework.core;

import org.springframework.core.env.Environment;

/**
 * The framework's settings, read from the Spring Environment: application properties, system
 * properties and environment variables.
 */
public class BriletixSettingsService {
  private final Environment environment;

  public BriletixSettingsService(Environment environment) {
    this.environment = environment;
  }

  /**
   * Declares an option a module reads; its value comes from the Environment, so nothing is kept here.
   */
  public void addOption(String name, boolean secret) {}

  public String getOption(String name) {
    return environment.getProperty(name);
  }

  public String getApplicationId() {
    return environment.getProperty("spring.application.name", "application");
  }
}
