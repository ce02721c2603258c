/*
 * Holds one changelog location and has no setter, so it is filled only through its Builder. The
 * core configuration runs Liquibase once per such bean, using getDataModel as the changelog.
 */
package briletix.framework.core.liquibase;

/**
 * A module's Liquibase changelog, which the framework runs on the application's database.
 */
public class BriletixChangeLog {
  private String dataModel;

  public String getDataModel() {
    return dataModel;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public final static class Builder {
    private String dataModel;

    private Builder() {
    }

    public Builder setDataModel(String dataModel) {
      this.dataModel = dataModel;
      return this;
    }

    /**
     * A builder whose data model was never set yields null, which is handed to Liquibase
     * unchecked.
     */
    public BriletixChangeLog build() {
      BriletixChangeLog changeLog = new BriletixChangeLog();
      changeLog.dataModel = dataModel;
      return changeLog;
    }
  }
}
