/*
 * Holds one package name and has no setter, so it is filled only through its Builder. The core
 * configuration gathers every such bean and passes the packages to the entity manager factory for
 * scanning.
 */
package briletix.framework.core;

/**
 * A package whose entities the framework's entity manager factory manages.
 */
public class EntityManagerConfiguration {
  private String packageToScan;

  public String getPackageToScan() {
    return packageToScan;
  }

  public static Builder builder() {
    return new Builder();
  }

  public final static class Builder {
    private String packageToScan;

    private Builder() {
    }

    public Builder packageToScan(String packageToScan) {
      this.packageToScan = packageToScan;
      return this;
    }

    /**
     * Copies the builder's current value, so one builder can build several objects; a package that
     * was never set stays null and is not checked.
     */
    public EntityManagerConfiguration build() {
      EntityManagerConfiguration configuration = new EntityManagerConfiguration();
      configuration.packageToScan = packageToScan;
      return configuration;
    }
  }
}
